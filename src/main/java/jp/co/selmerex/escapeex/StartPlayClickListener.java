package jp.co.selmerex.escapeex;

import android.content.Intent;
import android.view.View;

class StartPlayClickListener implements View.OnClickListener
{

	final MAIN activity;
	
	StartPlayClickListener(MAIN activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view)
	{
		activity.clickStreamId = activity.soundPool.play(activity.clickSoundId, 1f, 1f, 0, 0, 1f);
		// Sends the same seven extras and request code 123 as the settings button, so the two
		// results cannot be told apart by code.
		Intent startGameIntent = new Intent(activity.getApplicationContext(), PLAY.class);
		startGameIntent.putExtra("XINV", activity.storedValue1);
		startGameIntent.putExtra("YINV", activity.storedValue2);
		startGameIntent.putExtra("BGMV", activity.volume);
		startGameIntent.putExtra("SCPS", activity.storedValue4);
		startGameIntent.putExtra("RESV1", activity.storedValue5);
		startGameIntent.putExtra("RESV2", activity.storedValue6);
		startGameIntent.putExtra("RESV3", activity.storedValue7);
		activity.startActivityForResult(startGameIntent, 123);
	}
	
}
