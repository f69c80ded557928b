package jp.co.selmerex.escapeex;

import android.app.AlertDialog;
import android.view.View;

/**
 * Opens the usage dialog at most once at a time.
 */
class MainInfoClickListener implements View.OnClickListener
{

	final MAIN activity;
	
	MainInfoClickListener(MAIN activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view)
	{
		if(activity.state==0)
		{
			// state is set to 1 before showing the dialog, so repeated taps don't stack dialogs
			// until OK, or closing it otherwise, resets it to 0.
			activity.state = 1;
			activity.clickStreamId = activity.soundPool.play(activity.clickSoundId, 1f, 1f, 0, 0, 1f);
			new AlertDialog.Builder(activity)
			.setTitle(activity.usageLabel)
			.setMessage(activity.manualLabel)
			.setPositiveButton("OK", new InfoDialogOkListener(this))
			.setOnCancelListener(new InfoDialogOkListener(this))
			.show();
		}
		
	}
	
}
