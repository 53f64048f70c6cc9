package pl.oblevia.facefree.cosmicmobile.lw.helpers;

import android.app.Activity;

import com.camocode.android.ads.AdsWrapper;

/**
 * Sets the ad library up for the screen that shows ads.
 */
public class AdHelper
{
	public static void initAds(Activity activity)
	{
		AdsWrapper.init(activity);
	}
}
