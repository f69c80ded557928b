package jp.co.selmerex.escapeex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A single grid cell that can be activated, taken by the chaser, then blinks before going idle.
 * States: 0 idle, 1 active, 2 blinking, and 3 for cells whose gridType is not 1. Only state 1 can
 * be taken.
 */
class Panel
{
    private int col;
    private int row;
    private int hit;

    private int state;
    private Rect srcRect;
    private Rect dstRect;
    private int blinkOn;
    private int blinkCount;
    private int frameTimer;

    final PLAY game;
    Paint paint;

    public Panel(PLAY game, int col, int row, int gridType)
    {
        this.game = game;
        srcRect = new Rect(0, 0, 100, 100);
        dstRect = new Rect();
        state = 0;

        paint = new Paint();

        // set the grid position
        dstRect.left = (int)(col * game.cellSize) + game.gridLeft;
        dstRect.top = (int)(row * game.cellSize) + game.gridTop;
        dstRect.right = (int)(dstRect.left + game.cellSize);
        dstRect.bottom = (int)(dstRect.top + game.cellSize);

        this.col = col;
        this.row = row;

        if (gridType == 1)
            state = 0;
        else
            state = 3;

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.argb(255, 0, 255, 0));
        paint.setAntiAlias(true);

        hit = 0;
    }

    public void activate()
    {
        state = 1;
    }

    public void deactivate()
    {
        state = 0;
    }

    public void updateHit(int x, int y, int radius)
    {
        // The hit test is a square, not a circle. The point must lie within radius of the cell
        // centre on both axes.
        if (Math.abs(x - (dstRect.left + game.cellSize / 2.0)) > radius)
            hit = 0;
        else
        if (Math.abs(y - (dstRect.top + game.cellSize / 2.0)) > radius)
            hit = 0;
        else
            hit = 1;
    }

    /**
     * Returns 1 for every state except active (1), including blinking and state 3.
     */
    public int isIdle()
    {
        int ret = 1;

        if (state == 1)
            ret = 0;

        return ret;
    }

    public int isSelected()
    {
        int ret = 0;

        if (state == 1 && hit != 0)
            ret = 1;

        return ret;
    }

    public void draw(Canvas canvas)
    {
        switch(state)
        {
            case 1: // Active
                if (game.keyBitmap != null)
                {
                    canvas.drawBitmap(game.keyBitmap, srcRect, dstRect, null);
                }
                break;
            case 2: // Blink
                if (blinkOn == 1)
                {
                    if (game.keyBitmap != null)
                    {
                        canvas.drawBitmap(game.keyBitmap, srcRect, dstRect, null);
                    }
                }

                // The timer counts draw calls, so blink speed follows the frame rate. Each phase
                // lasts 5 frames. With blinkCount starting at 5 there are six on and six off
                // phases, 60 frames in all, before state returns to 0.
                frameTimer--;
                if (frameTimer <= 0)
                {
                    if (blinkOn == 0)
                    {
                        if (blinkCount <= 0)
                            state = 0;
                        else
                            blinkCount--;
                        blinkOn = 1;
                    }
                    else
                        blinkOn = 0;

                    frameTimer = 5;
                }
                break;
            default:
                break;
        }
    }

    public int getCol()
    {
        return col;
    }

    public int getRow()
    {
        return row;
    }

    // Returns 0 if the chaser's cell is not this panel
    // Returns 1 if the chaser's cell is this panel but state does not allow taking it
    // Returns 2 if the chaser took the panel
    public int takeAt(int chaserCol, int chaserRow)
    {
        int ret = 0;

        if ((chaserCol == this.col) && (chaserRow == this.row))
        {
            if (state == 1)
            {
                // Taking it plays sound slot 4, whose stream id is kept in game.streamIds.
                game.streamIds[4] = game.soundPools[4].play(game.soundIds[4], 1f, 1f, 0, 0, 1f);

                ret = 2;

                blinkCount = 5;
                blinkOn = 1;
                frameTimer = 5;
                state = 2;

                // Each panel taken advances game.keysTaken. The overlay starts only
                // when it reaches exactly 2.
                game.keysTaken = game.keysTaken + 1;
                if (game.keysTaken == 2)
                    game.overlay.start();
            }
            else
                ret = 1;
        }

        return ret;
    }
}
