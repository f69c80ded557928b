/*
 * Drives MAIN through Robolectric by finding views by their shown text and clicking them, then
 * checks the intents it starts, its usage dialog, the setting.dat round trip through SETTING, and
 * Exit. writeFile seeds app-private files, press and find locate views by label, and startIntent
 * with assertExtras checks the seven extras PLAY receives; PlayTest reuses these helpers. Each
 * test builds a fresh MAIN with setup(), because MAIN reads setting.dat in onCreate.
 */
package jp.co.selmerex.escapeex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The title screen, the usage dialog, the settings round trip and exit, through
 * MAIN's own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	static void writeFile(String name, String text) throws Exception
	{
		// Writes to the application's private files, where MAIN's getFileStreamPath and
		// openFileInput look, so it must run before the activity that should read it is built.
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Activity.MODE_PRIVATE);
		out.write(text.getBytes());
		out.close();
	}

	/** Presses the view of the activity that shows this text. */
	static void press(Activity activity, String text)
	{
		// The search starts at android.R.id.content, so only the activity's own layout is
		// searched, not dialog windows.
		View view = find(activity.findViewById(android.R.id.content), text);
		// isShown also needs every ancestor visible, so a label that exists but is hidden fails
		// here instead of being clicked.
		assertTrue(text + " is shown", view != null && view.isShown());
		view.performClick();
	}

	static View find(View view, String text)
	{
		// Depth-first and pre-order, with the first match returned; Buttons and CheckBoxes are
		// TextViews, so they match by label, and the comparison is exact, which is why "  OK  "
		// keeps its spaces.
		if(view instanceof TextView && text.equals(((TextView)view).getText().toString()))
		{
			return view;
		}
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			View found = find(((ViewGroup)view).getChildAt(i), text);
			if(found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** Presses Start and returns the intent it sends. */
	static Intent startIntent(MAIN main)
	{
		press(main, "Start");
		// This consumes the recorded start, so each call sees the latest Start press; 123 is the
		// request code MAIN's onActivityResult reacts to.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PLAY.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(123, started.requestCode);
		return started.intent;
	}

	static void assertExtras(Bundle extras, int... values)
	{
		// Keys follow setting.dat's line order. The default of -1 makes a missing key fail, where
		// 0 could match a real default.
		String[] keys = {"XINV", "YINV", "BGMV", "SCPS", "RESV1", "RESV2", "RESV3"};
		for(int i = 0; i < keys.length; i++)
		{
			assertEquals(keys[i], values[i], extras.getInt(keys[i], -1));
		}
	}

	@Test
	public void titleScreenStartsPlayWithDefaultsOrTheSavedSettings() throws Exception
	{
		MAIN main = Robolectric.buildActivity(MAIN.class).setup().get();
		for(String label : new String[] {"Settings", "Info", "Exit"})
		{
			assertTrue(label, find(main.findViewById(android.R.id.content), label).isShown());
		}
		// With no setting.dat, the fields' defaults are sent as they stand.
		assertExtras(startIntent(main).getExtras(), 0, 0, 50, 25, 0, 0, 0);

		writeFile("setting.dat", "1\n0\n70\n40\n5\n6\n7\n");
		// A new MAIN is needed because the first one read its settings before the file existed.
		main = Robolectric.buildActivity(MAIN.class).setup().get();
		assertExtras(startIntent(main).getExtras(), 1, 0, 70, 40, 5, 6, 7);
	}

	@Test
	public void infoOpensOneDialogUntilItsOk()
	{
		MAIN main = Robolectric.buildActivity(MAIN.class).setup().get();
		press(main, "Info");
		// The second press comes while the dialog is open and must not add another dialog.
		press(main, "Info");
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.usage), shadowOf(dialog).getTitle().toString());
		assertEquals(main.getString(R.string.manual), shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the dismissal the click posted before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		press(main, "Info");
		// getShownDialogs keeps every dialog ever shown, so 2 means a new one was opened.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// BACK closes it too, and Info opens it again.
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		press(main, "Info");
		assertEquals(3, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void settingsSavedByOkReachTheNextStartAndBackSavesNothing() throws Exception
	{
		MAIN main = Robolectric.buildActivity(MAIN.class).setup().get();
		press(main, "Settings");
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SETTING.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(123, started.requestCode);
		assertExtras(started.intent.getExtras(), 0, 0, 50, 25, 0, 0, 0);

		// BACK closes without saving; other keys are swallowed.
		SETTING setting = Robolectric.buildActivity(SETTING.class, started.intent).setup().get();
		setting.bgmSeekBar.setProgress(80);
		assertTrue(setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertFalse(setting.isFinishing());
		setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(setting.isFinishing());
		// After BACK, no file exists, so the 80 set above was dropped.
		assertFalse(setting.getFileStreamPath("setting.dat").exists());

		setting = Robolectric.buildActivity(SETTING.class, started.intent).setup().get();
		assertEquals(50, setting.bgmSeekBar.getProgress());
		assertEquals(25, setting.scpsSeekBar.getProgress());
		setting.bgmSeekBar.setProgress(80);
		setting.scpsSeekBar.setProgress(10);
		CheckBox invertX = (CheckBox)find(setting.findViewById(android.R.id.content), setting.getString(R.string.invx));
		assertFalse(invertX.isChecked());
		invertX.performClick();
		press(setting, "  OK  ");
		assertTrue(setting.isFinishing());
		// The file holds invert X 1 from the click, invert Y 0, 80, 10, and zeros for the three
		// reserved lines.
		assertEquals("1\n0\n80\n10\n0\n0\n0\n", new String(Files.readAllBytes(setting.getFileStreamPath("setting.dat").toPath())));

		// MAIN checks only the request code, so even RESULT_CANCELED makes it read the file again.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
		assertExtras(startIntent(main).getExtras(), 1, 0, 80, 10, 0, 0, 0);
	}

	@Test
	public void exitClosesMain()
	{
		MAIN main = Robolectric.buildActivity(MAIN.class).setup().get();
		press(main, "Exit");
		assertTrue(main.isFinishing());
	}
}
