/*
 * Stand-in for the ad library's listener of the ad shown when a screen closes.
 */
package com.camocode.android.ads;

public interface EndAdListener {
    void onClick();
}
