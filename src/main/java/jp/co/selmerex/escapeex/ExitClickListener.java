/*
 * Plays the menu click sound on MAIN's shared pool, then finishes MAIN and closes that screen.
 */
package jp.co.selmerex.escapeex;

import android.view.View;

class ExitClickListener implements View.OnClickListener
{

	final MAIN activity;
	
	ExitClickListener(MAIN activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view)
	{
		activity.clickStreamId = activity.soundPool.play(activity.clickSoundId, 1f, 1f, 0, 0, 1f);
		activity.finish();
	}
	
}
