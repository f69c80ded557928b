package jp.co.selmerex.escapeex;

class PlayTickTask implements Runnable
{
	
	final PLAY play;
	
	PlayTickTask(PLAY play)
	{
		this.play = play;
	}
	
	public void run()
	{
		play.chaser.update();
		if(play.playState!=60)
		{
			// Reschedules at redrawDelay ms until playState reaches 60, then stops and finishes
			// PLAY.
			play.redrawHandler.postDelayed(play.redrawTask, play.redrawDelay);
		}
		else
		{
			play.redrawHandler.removeCallbacks(play.redrawTask);
			play.finish();
		}
		
	}

}
