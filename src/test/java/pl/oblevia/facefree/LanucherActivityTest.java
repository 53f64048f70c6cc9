/*
 * Checks that starting the launcher screen asks the system for the live wallpaper chooser and then
 * closes itself right away.
 */
package pl.oblevia.facefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanucherActivityTest
{
	@Test
	public void opensTheLiveWallpaperChooserAndFinishes()
	{
		Activity activity = Robolectric.buildActivity(LanucherActivity.class).setup().get();

		// Only the intent's action is checked, not its extras or a target component.
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}
}
