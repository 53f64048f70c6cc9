/*
 * Opens the system live wallpaper chooser and finishes at once, so the activity serves only as a
 * launcher entry.
 */
package pl.oblevia.facefree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LanucherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLiveWallpapers();
        finish();
    }

    private void showLiveWallpapers() {
        Intent intent = new Intent();
        intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
        startActivity(intent);
    }

}
