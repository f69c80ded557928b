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
			// Reschedules at tickDelay ms until playState reaches 60, then stops and finishes
			// PLAY.
			play.tickHandler.postDelayed(play.playTickTask, play.tickDelay);
		}
		else
		{
			play.tickHandler.removeCallbacks(play.playTickTask);
			play.finish();
		}
		
	}

}
