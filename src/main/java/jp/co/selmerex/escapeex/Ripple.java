/*
 * Plays a centred effect in three stages: a disc grows, holds while a sprite strip runs over it,
 * and then shrinks, with each update call advancing one step. Phase 0 sets up and falls straight
 * into growth (1). Phase 2 advances the strip, phase 3 shrinks, and -1 leaves the ripple idle.
 * update returns 1 only on the call where the shrink finishes. draw paints the disc at 95% of its
 * radius, plus the current strip frame from game.nonBitmap, whenever the phase is positive.
 */
package jp.co.selmerex.escapeex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

class Ripple
{
    private int phase;
    private int step;
    private float maxRadius;
    private double speed;
    private float radius;
    private final int frameWidth;
    private final int frameCount;
    final PLAY game;
    Paint paint;
    private Rect srcRect;
    private Rect dstRect;

    public Ripple(PLAY game)
    {
        this.game = game;

        paint = new Paint();

        speed = 1.0;
        frameWidth = 150;
        frameCount = 72;
        srcRect = new Rect();
        dstRect = new Rect();
        phase = 0;
        // maxRadius is the height divided by 3.5, about 154 px at 540 px, giving a 308 px square
        // for the sprite.
        maxRadius = game.gameHeight / 3.5f;

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.argb(255, 255, 255, 255));
        paint.setAntiAlias(true);

        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.right = srcRect.left + frameWidth;
        srcRect.bottom = srcRect.top + frameWidth;

        dstRect.left = game.centerX - (int)maxRadius;
        dstRect.top = game.centerY - (int)maxRadius;
        dstRect.right = dstRect.left + (int)(maxRadius * 2);
        dstRect.bottom = dstRect.top + (int)(maxRadius * 2);
    }

    public int update()
    {
        int ret = 0;

        switch (phase)
        {
            case 0:
                phase = 1;
                radius = 0;
                // Speed is scaled by height only once at the start. It then grows 10% per call, so
                // growth speeds up until maxRadius is reached.
                speed = speed * (game.gameHeight / 540.0);
                step = 0;
            case 1:
                radius = (float)(radius + speed);
                speed = speed * 1.1;
                if (radius >= maxRadius)
                {
                    radius = maxRadius;
                    phase = 2;
                }
                break;
            case 2:
                // step runs from 0 to 71, moving srcRect.left up to 71 × 150 = 10650. The strip
                // therefore needs 72 frames of 150 px side by side.
                if ((frameCount - 1) > step) // 72 frames
                {
                    srcRect.left += frameWidth;
                    srcRect.right = srcRect.left + frameWidth;
                    step++;
                }
                else
                {
                    phase = 3;
                    // The shrink begins at the speed growth ended with, scaled by the height ratio
                    // a second time.
                    speed = speed * (game.gameHeight / 540.0);
                }
                break;
            case 3:
                radius = (float)(radius - speed);
                speed = speed * 1.1;
                if (radius <= 0)
                {
                    // A negative phase makes both update and draw do nothing, so the 1 is returned
                    // once.
                    phase = -1;
                    ret = 1;
                }
                break;
            default:
                break;
        }

        return ret;
    }

    public void draw(Canvas canvas)
    {
        if (phase > 0)
        {
            canvas.drawCircle(game.centerX, game.centerY, radius * 0.95f, paint);
            canvas.drawBitmap(game.nonBitmap, srcRect, dstRect, null);
        }
    }
}
