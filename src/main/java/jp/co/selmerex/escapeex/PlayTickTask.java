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
		play.effects.redraw();
		if(play.countdown!=60)
		{
			// Reschedules at redrawDelay ms until countdown reaches 60, then stops and finishes
			// PLAY.
			play.tickHandler.postDelayed(play.playTickTask, play.redrawDelay);
		}
		else
		{
			play.tickHandler.removeCallbacks(play.playTickTask);
			play.finish();
		}
		
	}

}
