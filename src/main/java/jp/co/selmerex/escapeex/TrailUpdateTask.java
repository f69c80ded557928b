package jp.co.selmerex.escapeex;

/**
 * Reschedules itself every 20 ms on trailHandler until playState reaches 60.
 */
class TrailUpdateTask implements Runnable
{
	
	final PLAY play;
	
	TrailUpdateTask(PLAY play)
	{
		this.play = play;
	}
	
	public void run()
	{
		// trailFilling 1 marks the first trailLength ticks. It is set to 0 once the buffer is full,
		// and no other value is handled.
		if(play.trailFilling==1f)
		{
			// Filling the ring buffer; no movement until it is full
			play.trailX[play.trailIndex] = play.tiltX;
			play.trailY[play.trailIndex] = play.tiltY;
			play.trailSumX += play.trailX[play.trailIndex];
			play.trailSumY += play.trailY[play.trailIndex];
			play.trailIndex++;
			if(play.trailIndex>=play.trailLength)
			{
				play.trailIndex = 0;
				play.trailFilling = 0f;
			}
			
			// No movement is reported while the buffer fills.
			play.crosshair.move(0f, 0f);
			
		}
		else
		{
			// Running sum over the ring buffer: drop the oldest sample, whose slot is overwritten,
			// then add the newest
			play.trailSumX -= play.trailX[play.trailIndex];
			play.trailSumY -= play.trailY[play.trailIndex];
			play.trailX[play.trailIndex] = play.tiltX;
			play.trailY[play.trailIndex] = play.tiltY;
			play.trailSumX += play.trailX[play.trailIndex];
			play.trailSumY += play.trailY[play.trailIndex];
			play.trailIndex++;
			if(play.trailIndex>=play.trailLength)
			{
				play.trailIndex = 0;
			}
			
			// The sum divided by trailLength acts as a moving average, so the movement is the
			// current tilt minus recent tilt.
			play.crosshair.move(
				play.tiltX - play.trailSumX/play.trailLength,
				play.tiltY - play.trailSumY/play.trailLength
			);
			
		}
		// 60 is the exit state. Each task stops its own loop and finishes PLAY.
		if(play.playState!=60)
		{
			play.trailHandler.postDelayed(play.trailUpdateTask, play.trailDelay);
		}
		else
		{
			play.trailHandler.removeCallbacks(play.trailUpdateTask);
			play.finish();
		}
		
	}

}
