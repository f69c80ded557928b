/*
 * Runs the game's render loop on a worker thread whose life follows the surface. surfaceCreated
 * stores a new thread in game.worker and starts it. run draws while that field is non-null, and
 * surfaceDestroyed clears it and joins the thread. Each frame paints in a fixed order, so later
 * layers cover earlier ones: background, particles, crosshair fill, the game bitmap scaled into
 * the play bounds, overlay, chaser, pieces, bullets, ending screen, crosshair outline, then one
 * centred message. Pacing advances an uptime target by game.frameDelay each pass.
 */
package jp.co.selmerex.escapeex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/*
 * Surface view that renders the game on its own thread at about 30 fps.
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    final PLAY game;
    /**
     * screenRect spans the whole canvasBitmap and boundsRect the play area, so drawBitmap scales
     * the bitmap to fit the play area.
     */
    Rect screenRect;
    Rect boundsRect;

    /**
     * Stays nonzero until the first canvas is drawn, so the chaser's sprite sheets are drawn once,
     * under the first frame's fill.
     */
    private int firstFrame;

    public GameView(PLAY game, Context context)
    {
        super(context);
        this.game = game;
        firstFrame = 1;

        screenRect = new Rect();
        boundsRect = new Rect();

        screenRect.left = 0;
        screenRect.top = 0;
        // canvasBitmap must already exist when the view is built, because its size is read here.
        screenRect.right = game.canvasBitmap.getWidth();
        screenRect.bottom = game.canvasBitmap.getHeight();

        boundsRect.left = game.offsetX;
        boundsRect.top = game.offsetY;
        boundsRect.right = game.rightEdge;
        boundsRect.bottom = game.bottomEdge;

        getHolder().addCallback(this);    
    }
    
    /* Start the render thread when the surface is created */
    public void surfaceCreated(SurfaceHolder holder)
    {
        game.worker = new Thread(this);
        game.worker.start();
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Clearing worker stops the render loop, which checks it on every pass. The surface is
        // released once this returns, so the loop is waited for.
        Thread renderer = game.worker;
        game.worker = null;
        try
        {
            renderer.join();
        }
        catch (InterruptedException e) {}
    }
    
    public void run()
    {
        long frameTicker = SystemClock.uptimeMillis();

        while (game.worker != null)
        {            
            // The target advances whether or not a frame was drawn. If drawing falls behind,
            // passes whose target is already in the past skip drawing and just add frameDelay
            // again until the target is ahead of the clock. For example, with a 33 ms delay and a
            // 100 ms stall, about two frames are dropped.
            frameTicker += game.frameDelay; // Go for 30 fps

            if (frameTicker > SystemClock.uptimeMillis())
            {
                Canvas canvas = getHolder().lockCanvas();    
                if (canvas != null)
                {
                    // drawBitmaps runs on the first locked canvas only, before drawColor paints
                    // over it.
                    if (firstFrame != 0)
                    {
                        game.chaser.drawBitmaps(canvas);
                        firstFrame = 0;
                    }

                    canvas.drawColor(game.backgroundColor);

                    /* draw the particles */
                    for (int i = 0; i < game.particleCount; i++)
                        game.particles[i].draw(canvas);

                    game.crosshair.draw(canvas);

                    /* draw the game canvas */
                    if (game.canvasBitmap != null)
                        canvas.drawBitmap(game.canvasBitmap, screenRect, boundsRect, null);

                    game.overlay.draw(canvas);

                    /* draw the chaser */
                    if ((game.motionBitmap != null) && (game.motionDownBitmap != null))
                        game.chaser.draw(canvas);

                    for(int i = 0; i < game.pieceStartCount; i++)
                        game.pieces[i].draw(canvas);

                    if(game.flashBitmap != null)
                    {
                        for(int i = 0; i < game.bulletCount; i++)
                            game.bullets[i].draw(canvas);
                    }

                    game.endingScreen.draw(canvas);
                    game.crosshair.drawMarker(canvas);

                    /* draw the text messages */
                    switch (game.messageId)
                    {
                        case 1:
                            canvas.drawText(game.msgText1, game.centerX - game.msg1HalfWidth, game.centerY, game.paintMsg1);
                            break;
                        case 2:
                            canvas.drawText(game.msgText2, game.centerX - game.msg2HalfWidth, game.centerY, game.paintMsg2);
                            break;
                        case 3:
                            canvas.drawText(game.msgText3, game.centerX - game.msg3HalfWidth, game.centerY, game.paintMsg3);
                            break;
                        case 4:
                            canvas.drawText(game.msgText4, game.centerX - game.msg4HalfWidth, game.centerY, game.paintMsg4);
                            break;
                        case 5:
                            canvas.drawText(game.scoreText, game.centerX - game.scoreHalfWidth, game.centerY, game.paintScore);
                            break;
                        case 20121231:
                            canvas.drawText(game.dedicationText, game.centerX - game.dedicationHalfWidth, game.centerY, game.paintDedication);
                            break;
                        default:
                            break;
                    }

                    // Posting happens only when lockCanvas returned a canvas; a null canvas skips
                    // the frame but still paces below.
                    getHolder().unlockCanvasAndPost(canvas);
                }
                // The thread sleeps only for the time left to the target, and an interrupted sleep
                // is ignored.
                if (frameTicker > SystemClock.uptimeMillis())
                {
                    try
                    {
                        Thread.sleep(frameTicker - SystemClock.uptimeMillis());
                    }
                    catch (Exception e) {}
                }
            }
        }
    }
}
