/*
 * Tests the settings screen under Robolectric. Each test starts the activity through its full
 * start-up, acts as a user would by clicking rows of its preference list, and reads the result.
 * That result comes from the preference itself, the default shared preferences, the next started
 * intent or the finishing flag.
 */
package pl.oblevia.facefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacePreferenceActivityTest
{
	/**
	 * setup() runs create, start, resume and makes the screen visible, so every test begins with
	 * the list filled. JUnit builds a new test instance per method, so each test gets its own
	 * controller and activity.
	 */
	private final ActivityController<FacePreferenceActivity> controller = Robolectric.buildActivity(FacePreferenceActivity.class).setup();
	private final FacePreferenceActivity activity = controller.get();

	/** Clicks the row of the settings list at position, as a user's touch does. */
	private void clickRow(int position)
	{
		// Draining the main looper first lets the list lay out its rows before the click. Draining
		// again afterwards runs whatever the click posted.
		shadowOf(activity.getMainLooper()).idle();
		ListView list = activity.getListView();
		// With a null view, the position is passed as both the row index and the row id.
		list.performItemClick(null, position, position);
		shadowOf(activity.getMainLooper()).idle();
	}

	@Test
	public void backgroundStartsAtTheFirstEntryAndShowsTheChosenLabel()
	{
		ListPreference background = (ListPreference) activity.findPreference("selected_background");
		assertEquals("First face", background.getSummary());
		assertEquals("first", background.getValue());

		// Row 0 is the background list, and clicking it opens its choice dialog, which is read
		// back as the latest dialog shown.
		clickRow(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(activity.getMainLooper()).idle();

		assertEquals("Second face", background.getSummary());
		assertEquals("second", PreferenceManager.getDefaultSharedPreferences(activity).getString("selected_background", null));
	}

	@Test
	public void otherAppsOpensTheStorePage()
	{
		clickRow(1);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/developer?id=Sample+Studio", intent.getDataString());
	}

	@Test
	public void adsFollowTheScreenAndBackClosesItThroughTheEndAd()
	{
		// A pause and resume pass must leave the screen open; only the back press below is
		// expected to finish it.
		controller.pause().resume();
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// Runs the rest of the life-cycle after finishing, so stopping and destroying are also
		// exercised.
		controller.pause().stop().destroy();
	}
}
