/*
 * Draws a white round cursor that the player steers around the play area and fires from. move
 * scales each step by screen height and clamps the position to the play-area edges held in game.
 * It then passes the truncated position and radius to each started piece through updateHit. draw
 * paints the fill and latches drawX/drawY, and drawMarker later outlines that latched point in red
 * with cross lines. click tests the chaser at the current position and plays a sound, and on a
 * miss also starts a bullet effect. show re-centres the cursor and enables it; hide turns off both
 * drawing and firing.
 */
package jp.co.selmerex.escapeex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

class Crosshair
{
    private double posX;
    private double posY;
    int drawX;
    int drawY;
    private double scale;
    private int shotCount;
    private int active;
    private int radius;
    final PLAY game;
    Paint fillPaint;
    Paint strokePaint;

    public Crosshair(PLAY game)
    {
        this.game = game;
        fillPaint = new Paint();
        strokePaint = new Paint();

        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(Color.argb(255, 255, 255, 255));
        fillPaint.setAntiAlias(true);

        // Radius is the screen height divided by 8.2, truncated: a 540 px height gives 65 px.
        radius = (int)(game.gameHeight / (double)8.2f);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.argb(255, 255, 0, 0));
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2f);

        posX = game.centerX;
        posY = game.centerY;
        drawX = (int)posX;
        drawY = (int)posY;
            
        // Steps are relative to a 540 px reference height, so at 1080 px one unit of stepX moves
        // the cursor 2 px.
        scale = (game.gameHeight / 540.0);

        shotCount = 0;
        active = 0;
    }

    final void show()
    {
        posX = game.centerX;
        posY = game.centerY;
        drawX = (int)posX;
        drawY = (int)posY;
        active = 1;
    }

    final void hide()
    {
        active = 0;
    }

    public void move(float stepX, float stepY)
    {
        // Movement is ignored once keysTaken reaches 3 and while game.caught is 1.
        if (game.keysTaken < 3)
        {
            if (game.caught != 1)
            {
                posX += (stepX * scale);
                if (posX >= game.rightEdge)
                    posX = game.rightEdge;
                else
                if (posX <= game.offsetX)
                    posX = game.offsetX;

                posY += (stepY * scale);
                if (posY >= game.bottomEdge)
                    posY = game.bottomEdge;
                else
                if (posY <= game.offsetY)
                    posY = game.offsetY;

                // Each move refreshes every started piece's hit flag, so selection follows the
                // cursor without a separate pass.
                for(int i = 0; i < game.pieceStartCount; i++)
                    game.pieces[i].updateHit((int)posX, (int)posY, radius);
            }
        }
    }

    public void draw(Canvas canvas)
    {
        if (active != 0)
        {
            canvas.drawCircle((int)posX, (int)posY, radius, fillPaint);
            // The latched point is what drawMarker uses, so the red outline lands on the fill
            // drawn earlier in the same frame.
            drawX = (int)posX;
            drawY = (int)posY;
        }
    }

    public void drawMarker(Canvas canvas)
    {
        if (active != 0)
        {
            canvas.drawCircle(drawX, drawY, radius, strokePaint);
            canvas.drawLine(drawX, drawY - radius, drawX, drawY + radius, strokePaint);
            canvas.drawLine(drawX - radius, drawY, drawX + radius, drawY, strokePaint);
        }
    }

    public void click()
    {
        if (active != 0)
        {
            // shotCount counts hits and misses, so only five clicks ever fire, and bullets are
            // indexed 0 to 4.
            if (shotCount < game.bulletCount)
            {
                // Any nonzero result counts as a hit; a hit only plays sound slot 3 and starts no
                // bullet effect.
                int hitFlag = game.chaser.hitTest((int)posX, (int)posY);
                if (hitFlag == 0) // miss
                {
                    game.bullets[shotCount].startEffect((int)posX, (int)posY, shotCount);
                    // The fifth miss stops the chaser and sets game.playState to 30, which ends the
                    // round.
                    if (shotCount >= 4)
                    {
                        game.chaser.deactivate();
                        game.playState = 30; // Delay
                    }

                    game.streamIds[2] = game.soundPools[2].play(game.soundIds[2], 1f, 1f, 0, 0, 1f);
                }
                else
                    game.streamIds[3] = game.soundPools[3].play(game.soundIds[3], 1f, 1f, 0, 0, 1f);

                // Only the constructor sets shotCount to 0, and show leaves it alone, so used
                // shots carry over across show and hide.
                shotCount++;
            }
        }
    }
}
