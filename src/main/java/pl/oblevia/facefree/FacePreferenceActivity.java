/*
 * Settings screen built from an XML preference resource. It keeps the background list's summary
 * showing the chosen entry's label and opens a store developer page when the other-apps entry is
 * tapped. It also forwards each lifecycle step to the ad wrapper. Pressing back shows an end
 * interstitial, and the screen closes only from that ad's click callback.
 */
package pl.oblevia.facefree;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.View;

import com.camocode.android.ads.AdsWrapper;
import com.camocode.android.ads.EndAdListener;

import pl.oblevia.facefree.cosmicmobile.lw.helpers.AdHelper;

public class FacePreferenceActivity extends PreferenceActivity
{
	/**
	 * Opens the store page through a view intent. Returning true marks the click as handled.
	 */
	private Preference.OnPreferenceClickListener otherFunnyClick = new Preference.OnPreferenceClickListener()
    {
            public boolean onPreferenceClick(Preference preference)
            {
                String url = "https://play.google.com/store/apps/developer?id=Sample+Studio";
                 Intent i = new Intent(Intent.ACTION_VIEW);
                 
                 i.setData(Uri.parse(url));
                 startActivity(i);
                return true;
            }
    };
	
	private Preference.OnPreferenceChangeListener backgroundCheckListener = new Preference.OnPreferenceChangeListener()
    {
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            String sValue = "";
            
           // Compares the new value case-insensitively against the first two entry values only, so
           // a value at any other index leaves the summary empty. Returning true lets the new
           // value be saved.
           if(((ListPreference)preference).getEntryValues()[0].toString().equalsIgnoreCase(newValue.toString()))
            {
                sValue = ((ListPreference)preference).getEntries()[0].toString();
            }
            if(((ListPreference)preference).getEntryValues()[1].toString().equalsIgnoreCase(newValue.toString()))
            {
                sValue = ((ListPreference)preference).getEntries()[1].toString();
            }
            preference.setSummary(sValue);
            
            return true;
        }
    };
    
    private PreferenceScreen otherFunnyScreen;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.face_wallpaper_settings);
		ListPreference backgroundPreference = (ListPreference) getPreferenceScreen().findPreference("selected_background");
		otherFunnyScreen =  (PreferenceScreen) getPreferenceScreen().findPreference("otherFunnyApps");
		otherFunnyScreen.setOnPreferenceClickListener(otherFunnyClick);
		
		// With nothing stored yet, selecting index 0 gives getEntry a label, so the summary is not
		// blank on first open.
		if (backgroundPreference.getValue() == null)
		{ 
			backgroundPreference.setValueIndex(0); 
		}
		backgroundPreference.setSummary(backgroundPreference.getEntry());
        backgroundPreference.setOnPreferenceChangeListener(backgroundCheckListener);
        
        // init ads
        AdHelper.initAds(this);
        AdsWrapper.loadInterstitial(this);
    }
	
	@Override
    public View onCreateView(final String name, final Context context, final AttributeSet attrs) {

        return super.onCreateView(name, context, attrs);
    }


	@Override
	protected void onStop()
	{
	    // On teardown steps (stop, pause, destroy) the ad wrapper is called before super. On
	    // startup steps it is called after super.
	    AdsWrapper.onStop(this);
		super.onStop();
	}

	@Override
    protected void onPause()
	{
        AdsWrapper.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AdsWrapper.onResume(this);
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
        AdsWrapper.onStart(this);
    }
	
	@Override
	protected void onDestroy()
	{
	    AdsWrapper.onDestroy(this);
		super.onDestroy();
	}


    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so the activity closes only when the listener's
        // onClick calls finish.
        AdsWrapper.loadInterstitialEnd(this, new EndAdListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

    }
}
