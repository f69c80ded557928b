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
		// Keys must match those SETTING reads. BGMV carries volume, while the other keys carry
		// storedValue1..7.
		Intent openSettingsIntent = new Intent(activity.getApplicationContext(), SETTING.class);
		openSettingsIntent.putExtra("XINV", activity.storedValue1);
		openSettingsIntent.putExtra("YINV", activity.storedValue2);
		openSettingsIntent.putExtra("BGMV", activity.volume);
		openSettingsIntent.putExtra("SCPS", activity.storedValue4);
		openSettingsIntent.putExtra("RESV1", activity.storedValue5);
		openSettingsIntent.putExtra("RESV2", activity.storedValue6);
		openSettingsIntent.putExtra("RESV3", activity.storedValue7);
		// Request code 123 is shared with the play screen.
		activity.startActivityForResult(openSettingsIntent, 123);
	}
	
}
