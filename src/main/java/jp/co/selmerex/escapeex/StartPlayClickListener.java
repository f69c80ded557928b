/*
 * Starts PLAY when its view is tapped. It plays the click sound, passes MAIN's seven setting
 * values under the same keys SETTING reads and starts it for a result with request code 123.
 */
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
		Intent startGameIntent = new Intent(activity.getApplicationContext(), PLAY.class);
		startGameIntent.putExtra("XINV", activity.invertX);
		startGameIntent.putExtra("YINV", activity.invertY);
		startGameIntent.putExtra("BGMV", activity.volume);
		startGameIntent.putExtra("SCPS", activity.scpsValue);
		startGameIntent.putExtra("RESV1", activity.reserved1);
		startGameIntent.putExtra("RESV2", activity.reserved2);
		startGameIntent.putExtra("RESV3", activity.reserved3);
		activity.startActivityForResult(startGameIntent, 123);
	}
	
}
