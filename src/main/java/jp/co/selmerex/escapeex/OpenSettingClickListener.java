/*
 * Opens SETTING when its view is tapped. It plays the click sound, copies MAIN's seven current
 * setting values into the Intent and starts the screen for a result with request code 123.
 */
package jp.co.selmerex.escapeex;

import android.content.Intent;
import android.view.View;

class OpenSettingClickListener implements View.OnClickListener
{

	final MAIN activity;
	
	OpenSettingClickListener(MAIN activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view)
	{
		activity.clickStreamId = activity.soundPool.play(activity.clickSoundId, 1f, 1f, 0, 0, 1f);
		// Keys must match those SETTING reads.
		Intent openSettingsIntent = new Intent(activity.getApplicationContext(), SETTING.class);
		openSettingsIntent.putExtra("XINV", activity.invertX);
		openSettingsIntent.putExtra("YINV", activity.invertY);
		// volume goes out under BGMV, which SETTING shows on a 0 to 100 seek bar.
		openSettingsIntent.putExtra("BGMV", activity.volume);
		openSettingsIntent.putExtra("SCPS", activity.scpsValue);
		openSettingsIntent.putExtra("RESV1", activity.reserved1);
		openSettingsIntent.putExtra("RESV2", activity.reserved2);
		openSettingsIntent.putExtra("RESV3", activity.reserved3);
		// StartPlayClickListener uses the same request code 123.
		activity.startActivityForResult(openSettingsIntent, 123);
	}
	
}
