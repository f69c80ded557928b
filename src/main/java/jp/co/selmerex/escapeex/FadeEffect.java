/*
 * Drives a full-screen white flash. While active, phase 0 counts more than 330 updates, then plays
 * sound 5 and starts the fade. Phase 2 ramps the overlay alpha up, phase 3 holds opaque white, and
 * phase 4 ramps the alpha back down before returning to phase 0. draw only fills the canvas with
 * the color set by the last update.
 */
package jp.co.selmerex.escapeex;

import android.graphics.Canvas;

class FadeEffect
{
	
	final PLAY play;
	
	private int active;
	private int phase;
	private int color;
	private int counter;
	private final int fadeInStep;
	private final int fadeOutStep;
	private final int holdLimit;
	
	public FadeEffect(PLAY play)
	{
		
		this.play = play;
		active = 0;
		color = 0xFFFFFF;
		fadeInStep = 20;
		fadeOutStep = 20;
		holdLimit = 5;
		active = 0;
		phase = 0;
		
	}
	
	public void start()
	{
		active = 1;
	}
	
	public void update()
	{
		switch(phase)
		{
			case 0:
			{
				color = 0xFFFFFF;
				if(active!=0)
				{
					counter++;
					if(counter>330)
					{
						counter = 0;
						phase = 2;
						play.streamIds[5] = play.soundPools[5].play(play.soundIds[5], 1.0f, 1.0f, 0, 0, 1.0f);
					}
				}
				break;
			}
			case 2:
			{
				// With steps of 20 the alpha goes 20, 40 ... 240; the next step would pass 255, so
				// it jumps to opaque white instead.
				if(counter+fadeInStep>=255)
				{
					phase = 3;
					color = 0xFFFFFFFF;
					counter = 0;
					break;
				}
				counter+=fadeInStep;
				// counter is used as the alpha of a white overlay
				color = (counter<<24)|0xFFFFFF;
				break;
			}
			case 3:
			{
				color = 0xFFFFFFFF;
				counter++;
				// counter counts from 0 and must exceed 5, so full white holds for 6 updates.
				if(counter>holdLimit)
				{
					counter = 255;
					phase = 4;
				}
				break;
			}
			case 4:
			{
				// Alpha falls 235, 215 ... 15; the next step would reach 0 or below, so it returns
				// to transparent.
				if(counter-fadeOutStep<=0)
				{
					phase = 0;
					color = 0xFFFFFF;
					counter = 0;
					break;
				}
				counter-=fadeOutStep;
				color = (counter<<24)|0xFFFFFF;
				break;
			}
		}
	}
	
	/**
	 * Only phase 0 checks active, so a fade already under way still runs to its end; counter is
	 * kept, so a later start resumes the count.
	 */
	public void stop()
	{
		active = 0;
	}
	
	public void draw(Canvas canvas)
	{
		canvas.drawColor(color);
	}
	
}
