package jp.co.selmerex.escapeex;

import android.content.DialogInterface;

class InfoDialogOkListener implements android.content.DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	final MainInfoClickListener owner;
	
	InfoDialogOkListener(MainInfoClickListener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		owner.activity.clickStreamId = owner.activity.soundPool.play(owner.activity.clickSoundId, 1f, 1f, 0, 0, 1f);
		// Resetting to 0 lets the info button open the dialog again.
		owner.activity.state = 0;
	}
	
	// BACK or a tap outside closes the dialog without OK; state is reset the same way.
	@Override
	public void onCancel(DialogInterface dialog)
	{
		owner.activity.state = 0;
	}
	
}
