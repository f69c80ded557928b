/*
 * Models a translucent white disc that wanders, homes onto a point and then shrinks away. update
 * advances it one frame and draw paints it. Callers drive the state changes: launch starts
 * wandering (state 2) and setTarget starts homing (3 then 4). isArrived reports 5 once the target
 * is reached, fadeOut starts shrinking (6), isGone reports 7 when it has vanished, and reset
 * returns it to idle (0). While wandering, the heading is redrawn at random after a random
 * lifetime, and the disc bounces off the play-area edges. Speeds and shrink rate scale with screen
 * height against a 540 px reference.
 */
package jp.co.selmerex.escapeex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

class Particle
{
    private int state;
    private double posX;
    private double posY;
    private double velX;
    private double velY;
    private double baseSpeed;
    private double homeSpeed;
    private double shrinkRate;
    private double distance;
    private double factor;
    private double radius;
    private int targetX;
    private int targetY;
    private int lifetime;
    private int stepsLeft;
    private int quadrant;
    final PLAY game;
    Paint paint;
    Random countRandom;
    Random dirRandom;
    Random dxRandom;
    Random dyRandom;

    public Particle(PLAY game)
    {
        this.game = game;

        paint = new Paint();
        baseSpeed = 5;
        homeSpeed = 20;
        shrinkRate = 1;
        countRandom = new Random();
        dirRandom = new Random();
        dxRandom = new Random();
        dyRandom = new Random();

        game.bonusRoll = countRandom.nextInt(10);
        game.bonusRoll = dirRandom.nextInt(10);
        game.bonusRoll = dxRandom.nextInt(10);
        game.bonusRoll = dyRandom.nextInt(10);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.argb(210, 255, 255, 255));
        paint.setAntiAlias(true);

        // The disc radius is a sixth of the screen height, 90 px at 540 px.
        radius = game.gameHeight / 6.0;
        posX = game.centerX;
        posY = game.centerY;
        // Lifetime is 10 to 109 update calls before a new heading is drawn.
        lifetime = countRandom.nextInt(100) + 10;
        quadrant = dirRandom.nextInt(4);
        // At 1080 px height these become baseSpeed 10, homeSpeed 40 and shrinkRate 2.
        baseSpeed *= (game.gameHeight / 540.0);
        homeSpeed *= (game.gameHeight / 540.0);
        shrinkRate *= (game.gameHeight / 540.0);

        // Random components from 0 to 99, not both 0, are scaled to length baseSpeed, so (30, 40)
        // at baseSpeed 5 becomes (3, 4). quadrant then sets the signs: 0 flips x, 1 flips y, 2
        // flips both, 3 flips neither.
        do
        {
            velX = dxRandom.nextInt(100);
            velY = dyRandom.nextInt(100);
        } while ((velX == 0) && (velY == 0));
        distance = Math.sqrt(velX * velX + velY * velY);
        factor =  baseSpeed / distance;
        velX *= factor;
        velY *= factor;

        switch (quadrant)
        {
            case 0:
                velX *= -1;
                break;
            case 1:
                velY *= -1;
                break;
            case 2:
                velX *= -1;
                velY *= -1;
                break;
            default:
                break;
        }

        state = 0;
    }

    public void launch()
    {
        state = 2;
    }

    public void setTarget(int x, int y)
    {
        targetX = x;
        targetY = y;
        state = 3;
    }

    public int isArrived()
    {
        int ret = 0;

        if (state == 5)
            ret = 1;

        return ret;
    }

    public void fadeOut()
    {
        state = 6;
    }

    public int isGone()
    {
        int ret = 0;

        if (state == 7)
            ret = 1;

        return ret;
    }

    public void reset()
    {
        state = 0;
    }

    public void update()
    {
        switch(state)
        {
            case 2: // autonomous movement
                // When the lifetime runs out, a new lifetime and heading are drawn the same way as
                // in the constructor.
                lifetime--;
                if (lifetime <= 0)
                {
                    lifetime = countRandom.nextInt(100) + 10;
                    quadrant = dirRandom.nextInt(4);
                    do
                    {
                        velX = dxRandom.nextInt(100);
                        velY = dyRandom.nextInt(100);
                    } while ((velX == 0) && (velY == 0));

                    distance = Math.sqrt(velX * velX + velY * velY);
                    factor = baseSpeed / distance;
                    velX *= factor;
                    velY *= factor;
                    switch (quadrant)
                    {
                        case 0:
                            velX *= -1;
                            break;
                        case 1:
                            velY *= -1;
                            break;
                        case 2:
                            velX *= -1;
                            velY *= -1;
                            break;
                        default:
                            break;
                    }
                }

                posX += velX;
                // At an edge the position is clamped and the velocity sign flipped only if it
                // still points outward. A particle resting on the edge therefore moves away
                // instead of flipping back and forth.
                if ((int)posX >= game.rightEdge)
                {
                    posX = game.rightEdge;
                    if (velX > 0)
                        velX *= -1;
                }
                else if ((int)posX <= game.offsetX)
                {
                    posX = game.offsetX;
                    if (velX < 0)
                        velX *= -1;
                }

                posY += velY;
                if ((int)posY >= game.bottomEdge)
                {
                    posY = game.bottomEdge;
                    if (velY > 0)
                        velY *= -1;
                }
                else if ((int)posY <= game.offsetY)
                {
                    posY = game.offsetY;
                    if (velY < 0)
                        velY *= -1;
                }
                break;
            case 3: // prepare to move
                // The velocity points at the target with length homeSpeed. For example, from
                // (100,100) to (400,500) the offset is (300,400) with distance 500, so at
                // homeSpeed 20 the velocity is (12,16).
                velX = targetX - posX;
                velY = targetY - posY;

                distance = Math.sqrt(velX * velX + velY * velY);
                factor = homeSpeed / distance;
                velX *= factor;
                velY *= factor;

                // The step count is the x offset divided by velX, truncated. Starting from x 90
                // toward 400 with velX 20, 15.5 truncates to 15 steps.
                stepsLeft = (int)((targetX - posX) / velX);

                // The start is moved back along the line so that a whole number of steps ends
                // exactly on the target. In the example above, posX jumps from 90 to 100.
                posX = targetX - stepsLeft * velX;
                posY = targetY - stepsLeft * velY;


                // There is no break, so the first homing step runs in this same update.
                state = 4;
            case 4: // homing
                // Once stepsLeft reaches 0 the particle sits on the target, and state 5 makes
                // isArrived return 1.
                if (stepsLeft <= 0)
                    state = 5;
                else
                {
                    stepsLeft--;
                    posX += velX;
                    posY += velY;
                }
                break;
            case 6:
                if (radius <= 0.0)
                {
                    state = 7;
                    radius = 0;
                }
                else
                {
                    // The rate grows 20% per frame, so the radius drops by 1, 1.2, 1.44 and so on
                    // until it reaches 0 or below. The radius is then pinned to 0 and the state
                    // moves to 7.
                    radius -= shrinkRate;
                    shrinkRate *= 1.2;
                }
                break;
            default:
                break;
        }
    }

    public void draw(Canvas canvas)
    {
        switch (state)
        {
            // Only idle and gone draw nothing; every other state, including arrived, paints the
            // disc at its truncated position.
            case 0: // Inactive
            case 7: // Hidden
                break;
            default:
                canvas.drawCircle((int)posX, (int)posY, (int)radius, paint);
                break;
        }
    }
}
