/*
 * Draws one tile of flashBitmap as a short effect over a cell. startEffect picks the tile and
 * places it, and draw then shows it for 30 calls.
 */
package jp.co.selmerex.escapeex;

import android.graphics.Canvas;
import android.graphics.Rect;

class SpriteEffect
{
	final PLAY play;
	private Rect sourceRect;
	private Rect destRect;
	/**
	 * 0 before the first start, 1 while drawing and 2 once the frames run out; startEffect
	 * restarts it from any state.
	 */
	private int state;
	private int framesLeft;
	
	public SpriteEffect(PLAY play)
	{
		
		this.play = play;
		sourceRect = new Rect();
		destRect = new Rect();
		state = 0;
		
	}
	
	public void startEffect(int x, int y, int texId)
	{
		
		// Frames are 100x100 tiles laid out horizontally in the bitmap
		sourceRect.left = texId*100;
		sourceRect.top = 0;
		sourceRect.right = sourceRect.left + 100;
		sourceRect.bottom = sourceRect.top + 100;
		// The cellSize square is centred on (x, y): x 200 with cellSize 80 gives left 160 and
		// right 240.
		destRect.left = (int)(x-play.cellSize/2.0);
		destRect.top = (int)(y-play.cellSize/2.0);
		destRect.right = (int)(destRect.left+play.cellSize);
		destRect.bottom = (int)(destRect.top+play.cellSize);
		state = 1;
		framesLeft = 30;
		
	}
	
	public void draw(Canvas canvas)
	{
		
		if(state==1)
		{
			if(framesLeft>0)
			{
				// framesLeft counts draw calls, not time. The call that brings it to 0 still
				// draws, so 30 frames appear in all.
				framesLeft--;
				if(framesLeft<=0)
				{
					state = 2;
				}
				canvas.drawBitmap(play.flashBitmap,sourceRect,destRect,null);
			}
		}
		
	}
	
}
