/*
 * Advances one game's scripted sequence by one step per run. States 400 to 505 fade the background
 * to red and back around message 5, and states 1 to 6 start the siren, music, particles, crosshair
 * and chaser. States 10, 20 and 30 lead to three endings that update the counters, save the record
 * and go to 50. After the switch, particles and overlay are updated on every run. The task then
 * reposts itself on stateHandler until playState is 60, when it removes its callback and finishes
 * PLAY.
 */
package jp.co.selmerex.escapeex;

/**
 * State machine stepped every 33 ms. playState holds the state, and idleTicks counts the ticks
 * left in it (30 ticks is about 1 s).
 */
class PlayStateTask implements Runnable
{
	
	final PLAY play;
	
	PlayStateTask(PLAY play)
	{
		this.play = play;
	}
	
	public void run()
	{
		switch(play.playState)
		{
			
			case 400:
			{
				
				play.backgroundColor = 0xFF000000;
				// The intro begins on black with a 15-tick wait before message 5 appears.
				play.idleTicks = 15;
				play.playState = 401;
				break;
				
			}
			case 401:
			{
				
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					
					// messageId 5 is held for 50 ticks, then cleared to 0 in state 402.
					play.messageId = 5;
					play.playState = 402;
					play.idleTicks = 50;
					
				}
				break;
			}
			case 402:
			{
				
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					
					play.messageId = 0;
					play.idleTicks = 15;
					play.playState = 501;
					
				}
				break;
			}
			case 501:
			{
				
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					
					play.playState = 502;
					play.idleTicks = 30;
					
				}
				break;
			}
			case 502:
			{
				
				// Fade the background from black towards red
				if(play.backgroundColor<=0xFFF80000)
				{
					// Both values carry alpha 0xFF, so the signed comparison orders them by red
					// alone. Each tick adds 8 to red, and the 30 ticks of this state take it from
					// 0 to 0xF0 before the exit snaps it to full red.
					play.backgroundColor+=0x80000;
				}
				else
				{
					play.backgroundColor = 0xFFFF0000;
				}
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					
					play.backgroundColor = 0xFFFF0000;
					play.playState = 503;
					play.idleTicks = 30;
					
				}
				break;
				
			}
			case 503:
			{
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					// Every piece below pieceStartCount is activated in the same tick, together
					// with sound 4.
					for(int count=0;count<play.pieceStartCount;count++)
					{
						play.pieces[count].activate();
					}
					play.streamIds[4] = play.soundPools[4].play(play.soundIds[4], 1, 1, 0, 0, 1);
					play.idleTicks = 50;
					play.playState = 504;
				}
				break;
			}
			case 504:
			{
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					play.playState = 505;
					play.idleTicks = 30;
				}
				break;
			}
			case 505:
			{
				// Fade the background from red back to black
				if(play.backgroundColor>=0xFF0C0000)
				{
					// Red drops by 12 per tick: 255 reaches 15 after 20 ticks and 3 after 21. From
					// then on the else branch holds black for the rest of the 30 ticks.
					play.backgroundColor-=0xC0000;
				}
				else
				{
					play.backgroundColor = 0xFF000000;
				}
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					play.playState = 1;
					play.backgroundColor = 0xFF000000;
					play.idleTicks = 10;
				}
				break;
			}
			case 1:
			{
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					if(play.sirenPlayer!=null)
					{
						if(!play.sirenPlayer.isPlaying())
						{
							// bgmVolume is divided by 100, so 100 gives full volume 1.0 and 50
							// gives 0.5; an absent or already playing siren is left alone.
							play.sirenPlayer.setVolume((float)play.bgmVolume/100, (float)play.bgmVolume/100);
							play.sirenPlayer.start();
						}
					}
					play.idleTicks = 15;
					play.playState = 2;
				}
				break;
			}
			case 2:
			{
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					play.messageId = 1;
					play.idleTicks = 30;
					play.playState = 3;
				}
				break;
			}
			case 3:
			{
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					play.idleTicks = 30;
					play.playState = 4;
				}
				break;
			}
			case 4:
			{
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					play.messageId = 0;
					play.idleTicks = 30;
					play.playState = 5;
				}
				break;
			}
			case 5:
			{
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					if(play.bgmPlayer!=null)
					{
						if(!play.bgmPlayer.isPlaying())
						{
							play.bgmPlayer.setVolume((float)play.bgmVolume/100, (float)play.bgmVolume/100);
							play.bgmPlayer.start();
							// bgmState becomes 1 only when this call starts the music; state 31
							// sets it back to 0 when it stops it.
							play.bgmState=1;
						}
					}
					for(int count=0;count<play.particleCount;count++)
					{
						play.particles[count].launch();
					}
					play.crosshair.show();
					play.idleTicks = 30;
					play.playState = 6;
				}
				break;
			}
			case 6:
			{
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					// The chaser starts 30 ticks after particles and crosshair appear.
					play.chaser.activate();
					// State 7 has no case. Only the per-tick updates below run until playState
					// changes.
					play.playState = 7;
				}
				break;
				
			}
			// States 10, 20 and 30 only arm a 15-tick delay, so setting playState to one of them
			// starts that ending.
			case 10:
			{
				
				play.idleTicks = 15;
				play.playState = 11;
				
				break;
				
			}
			case 11:
			{
				
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					
					play.messageId = 2;
					play.idleTicks = 30;
					play.playState = 12;
					
				}
				break;
				
			}
			case 12:
			{
				
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					
					// A loss resets streak to 0. A win increments it and raises bestStreak
					// when it is exceeded.
					play.lossCount++;
					play.streak = 0;
					// saveRecord runs once per ending, right after the counters change and before
					// the closing wait.
					play.saveRecord();
					play.messageId = 0;
					play.idleTicks = 10;
					play.playState = 50;
					
				}
				break;
				
			}
			case 20:
			{
				
				play.idleTicks = 15;
				play.playState = 21;
				
				break;
				
			}
			case 21:
			{
				
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					
					play.messageId = 3;
					play.idleTicks = 30;
					play.playState = 22;
					
				}
				break;
				
			}
			case 22:
			{
				
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					
					play.winCount++;
					play.streak++;
					if(play.streak>play.bestStreak)
					{
						play.bestStreak = play.streak;
					}
					play.saveRecord();
					play.messageId = 0;
					play.idleTicks = 10;
					play.playState = 50;
					
				}
				break;
				
			}
			case 30:
			{
				
				play.idleTicks = 15;
				play.playState = 31;
				
				break;
				
			}
			case 31:
			{
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					
					if(play.bgmPlayer!=null)
					{
						if(play.bgmPlayer.isPlaying())
						{
							// Music is stopped before overPlayer starts, so the two do not
							// overlap.
							play.bgmPlayer.stop();
							play.bgmState = 0;
						}
					}
					if(play.overPlayer!=null)
					{
						if(!play.overPlayer.isPlaying())
						{
							play.overPlayer.setVolume((float)play.bgmVolume/100, (float)play.bgmVolume/100);
							play.overPlayer.start();
						}
					}
					play.overlay.stop();
					play.crosshair.hide();
					for(int count=0;count<play.particleCount;count++)
					{
						play.particles[count].reset();
					}
					for(int count=0;count<play.pieceStartCount;count++)
					{
						play.pieces[count].deactivate();
					}
					// update is called once here to start the ending screen. State 32 then polls
					// until update returns nonzero.
					play.endingScreen.update();
					play.playState = 32;
					
				}
				break;
				
			}
			case 32:
			{
				
				if(play.endingScreen.update()!=0)
				{
					play.messageId = 4;
					play.idleTicks = 30;
					play.playState = 33;
				}
				break;
				
			}
			case 33:
			{
				
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					
					play.lossCount++;
					play.streak = 0;
					play.saveRecord();
					play.messageId = 0;
					play.idleTicks = 10;
					play.playState = 50;
					
				}
				break;
				
			}
			case 50:
			{
				// State 50 waits for overPlayer to finish, and with no player it moves on at once.
				// Endings 10 and 20 never start overPlayer, so they pass straight through unless
				// it is already playing.
				if(play.overPlayer==null)
				{
					play.playState = 51;
					break;
				}
				if(!play.overPlayer.isPlaying())
				{
					play.playState = 51;
				}
				break;
			}
			case 51:
			{
				// State 51 spends the 10 ticks armed by each ending's last step, then 60 ends the
				// game.
				play.idleTicks--;
				if(play.idleTicks<=0)
				{
					play.playState = 60;
				}
				break;
			}
			
		}
		// These updates run on every tick in every state, including the waits and state 7.
		for(int count=0;count<play.particleCount;count++)
		{
			play.particles[count].update();
		}
		play.overlay.update();
		// State 60 has no case and stops the loop here; PlayTickTask and TrailUpdateTask check the
		// same value to stop too.
		if(play.playState!=60)
		{
			play.stateHandler.postDelayed(play.playStateTask, play.stateDelay);
		}
		else
		{
			play.stateHandler.removeCallbacks(play.playStateTask);
			play.finish();
		}
		
	}
}
