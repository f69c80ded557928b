package jp.co.selmerex.escapeex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * PLAY started from the intent MAIN's Start sends, on a 16:9 screen, with the host's
 * part played here: media info for the players, an accelerometer, window focus, a surface whose
 * canvas draws into a bitmap, and the main looper advanced in 20 ms steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = PlayTest.BitmapSurface.class)
public class PlayTest
{
	/** The host's surface: lockCanvas gives a bitmap canvas, and every posted frame is counted. */
	@Implements(SurfaceView.class)
	public static class BitmapSurface extends ShadowSurfaceView
	{
		final Semaphore frames = new Semaphore(0);
		final FakeSurfaceHolder holder = new FakeSurfaceHolder()
		{
			@Override
			public Canvas lockCanvas()
			{
				return new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas)
			{
				frames.release();
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder()
		{
			return holder;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<PLAY> controller;
	private PLAY play;
	private GameView view;
	private BitmapSurface surface;
	private Sensor accelerometer;
	/** The disc's position as the tilts sent by nudge have moved it. */
	private double discX;
	private double discY;
	/** The message numbers (PLAY.messageId) seen while running. */
	private final Set<Integer> messages = new HashSet<>();

	@Before
	public void host()
	{
		DataSource bgm = DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.bgm_play2);
		// The looped BGM lasts longer than any run; the other sounds last a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(bgm) ? 3600000 : 1000, 0));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager)context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	@After
	public void stopSurface()
	{
		if(view != null)
		{
			view.surfaceDestroyed(surface.holder);
		}
	}

	/** Presses MAIN's Start, opens PLAY with that intent, gives it focus and its surface. */
	private void start()
	{
		stopSurface();
		if(controller != null)
		{
			controller.pause();
		}
		Intent intent = MainTest.startIntent(Robolectric.buildActivity(MAIN.class).setup().get());
		controller = Robolectric.buildActivity(PLAY.class, intent).setup();
		controller.windowFocusChanged(true);
		play = controller.get();
		view = play.gameView;
		surface = Shadow.extract(view);
		for(SurfaceHolder.Callback callback : surface.holder.getCallbacks())
		{
			callback.surfaceCreated(surface.holder);
		}
		discX = play.centerX;
		discY = play.centerY;
	}

	private void tick()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		messages.add(play.messageId);
	}

	private void ticks(int count)
	{
		for(int i = 0; i < count; i++)
		{
			tick();
		}
	}

	private void runUntil(BooleanSupplier done, int seconds)
	{
		for(int i = 0; i < seconds * 50 && !done.getAsBoolean(); i++)
		{
			tick();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits until the render thread has drawn two more frames. */
	private void frames() throws Exception
	{
		surface.frames.drainPermits();
		assertTrue(surface.frames.tryAcquire(2, 10, TimeUnit.SECONDS));
	}

	/** The accelerometer reads these two values; PLAY swaps them into X and Y. */
	private void sensor(float value0, float value1)
	{
		shadowOf((SensorManager)context.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
			SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {value0, value1, 0f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/**
	 * Tilts so that the next tick moves the disc by (dx, dy) pixels: undoes TrailUpdateTask's moving
	 * average, Crosshair's scale and the gain of SCPS 25 (4.6).
	 */
	private void nudge(double dx, double dy)
	{
		double scale = play.gameHeight / 540.0;
		int length = play.trailLength;
		int oldest = play.trailIndex;
		double tiltX = (dx / scale * length + play.trailSumX - play.trailX[oldest]) / (length - 1);
		double tiltY = (dy / scale * length + play.trailSumY - play.trailY[oldest]) / (length - 1);
		sensor((float)(tiltY / 4.6), (float)(tiltX / 4.6));
		tick();
		discX += dx;
		discY += dy;
	}

	private void moveDiscTo(double x, double y)
	{
		while(Math.abs(x - discX) > 0.5 || Math.abs(y - discY) > 0.5)
		{
			nudge(Math.max(-15, Math.min(15, x - discX)), Math.max(-15, Math.min(15, y - discY)));
		}
	}

	private void tap()
	{
		play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (float)discX, (float)discY, 0));
		play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (float)discX, (float)discY, 0));
	}

	/** Starts a game and, once the chaser starts, shoots into the top-left corner, which no wall cell reaches. */
	private void startAndMiss(int shots)
	{
		start();
		runUntil(() -> play.playState == 7, 20);
		moveDiscTo(0, 0);
		for(int i = 0; i < shots; i++)
		{
			tap();
		}
	}

	private String saved(String name) throws Exception
	{
		return new String(Files.readAllBytes(context.getFileStreamPath(name).toPath()));
	}

	private static int blockSize(int[][] grid, boolean[][] seen, int x, int y)
	{
		if(y < 0 || y >= grid.length || x < 0 || x >= grid[0].length || grid[y][x] == 0 || seen[y][x])
		{
			return 0;
		}
		seen[y][x] = true;
		return 1 + blockSize(grid, seen, x - 1, y) + blockSize(grid, seen, x + 1, y) + blockSize(grid, seen, x, y - 1) + blockSize(grid, seen, x, y + 1);
	}

	@Test
	public void startCreatesTheRecordBuildsTheMazeAndRunsTheOpening() throws Exception
	{
		start();
		assertEquals(1280, play.rightEdge);
		assertEquals(720, play.gameHeight);
		assertEquals("0\n0\n0\n0\n", saved("save.dat"));
		int walls = 0;
		for(int y = 0; y < play.gridRows; y++)
		{
			for(int x = 0; x < play.gridCols; x++)
			{
				if(play.grid[y][x] != 0)
				{
					walls++;
					assertEquals("cell " + x + "," + y, blockSize(play.grid, new boolean[play.gridRows][play.gridCols], x, y), play.grid[y][x]);
				}
			}
		}
		assertTrue(walls > 0);
		for(int i = 0; i < 5; i++)
		{
			assertEquals(0, play.grid[play.pieces[i].getRow()][play.pieces[i].getCol()]);
		}
		assertEquals("score 0 win,0 loss", play.scoreText);

		runUntil(() -> play.playState == 7, 20);
		for(int i = 0; i < 5; i++)
		{
			assertEquals("key " + i + " lit", 0, play.pieces[i].isIdle());
		}
		assertTrue(messages.containsAll(List.of(5, 1)));
		assertTrue(play.bgmPlayer.isPlaying());
	}

	@Test
	public void savedRecordSetsSpeedAndFillAndMissingLinesKeepZero() throws Exception
	{
		MainTest.writeFile("save.dat", "16\n");
		start();
		assertEquals(16, play.winCount);
		assertEquals(0, play.lossCount);
		assertEquals(26, play.tickDelay);
		assertEquals(75, (int)ReflectionHelpers.getField(play, "fillPercent"));
	}

	@Test
	public void tiltMovesTheDiscInsideTheGameAreaAndInversionTurnsIt() throws Exception
	{
		start();
		runUntil(() -> play.playState == 7, 20);
		sensor(0f, 1f);
		ticks(10);
		frames();
		assertTrue(play.crosshair.drawX > play.centerX);
		assertEquals(play.centerY, play.crosshair.drawY);
		sensor(100f, 100f);
		ticks(50);
		frames();
		assertEquals(play.rightEdge, play.crosshair.drawX);
		assertEquals(play.bottomEdge, play.crosshair.drawY);
		sensor(-1000f, -1000f);
		ticks(50);
		frames();
		assertEquals(play.offsetX, play.crosshair.drawX);
		assertEquals(play.offsetY, play.crosshair.drawY);

		MainTest.writeFile("setting.dat", "1\n1\n50\n25\n0\n0\n0\n");
		start();
		runUntil(() -> play.playState == 7, 20);
		sensor(1f, 1f);
		ticks(10);
		frames();
		assertTrue(play.crosshair.drawX < play.centerX);
		assertTrue(play.crosshair.drawY < play.centerY);

		// Tilted through the opening, then levelled: once the average has caught up, the disc rests.
		start();
		sensor(0f, 0.4f);
		runUntil(() -> play.playState == 7, 20);
		sensor(0f, 0f);
		ticks(play.trailLength);
		frames();
		int restX = play.crosshair.drawX;
		ticks(500);
		frames();
		assertEquals(restX, play.crosshair.drawX);
	}

	@Test
	public void fourMissesThenAHitOnTheChaserWins() throws Exception
	{
		startAndMiss(4);
		assertEquals(7, play.playState);
		for(int i = 0; i < 100 && play.caught != 1; i++)
		{
			// Follow the chaser where it was last drawn; shoot once a fresh frame shows it under the disc.
			moveDiscTo(play.chaserRect.exactCenterX(), play.chaserRect.exactCenterY());
			frames();
			if(Math.abs(play.chaserRect.exactCenterX() - discX) < 10 && Math.abs(play.chaserRect.exactCenterY() - discY) < 10)
			{
				tap();
			}
		}
		assertEquals(1, play.caught);
		runUntil(play::isFinishing, 60);
		assertTrue(messages.contains(3));
		assertEquals("1\n0\n1\n1\n", saved("save.dat"));
	}

	@Test
	public void fiveMissesEndTheRoundThroughTheEndingDisc() throws Exception
	{
		startAndMiss(5);
		assertEquals(30, play.playState);
		runUntil(() -> play.playState == 32, 5);
		runUntil(play::isFinishing, 60);
		assertTrue(messages.contains(4));
		assertEquals("0\n1\n0\n0\n", saved("save.dat"));
	}

	@Test
	public void leftAloneTheChaserTakesThreeKeysAndEscapes() throws Exception
	{
		start();
		runUntil(play::isFinishing, 400);
		assertEquals(3, play.keysTaken);
		assertTrue(messages.contains(2));
		assertEquals("0\n1\n0\n0\n", saved("save.dat"));
	}

	@Test
	public void pauseAndFocusStopTheLoopsAndFocusBringsThemBack()
	{
		start();
		runUntil(() -> play.playState == 7, 20);
		controller.pause();
		int trail = play.trailIndex;
		ticks(50);
		assertEquals(trail, play.trailIndex);
		assertFalse(play.bgmPlayer.isPlaying());
		assertFalse(play.trailHandler.hasCallbacks(play.trailUpdateTask) || play.stateHandler.hasCallbacks(play.playStateTask) || play.tickHandler.hasCallbacks(play.playTickTask));

		// The surface goes and comes back at once: the old render thread has ended by then.
		Thread renderer = play.worker;
		view.surfaceDestroyed(surface.holder);
		view.surfaceCreated(surface.holder);
		assertFalse(renderer.isAlive());

		controller.resume();
		controller.windowFocusChanged(true);
		assertTrue(play.bgmPlayer.isPlaying());
		assertTrue(play.trailHandler.hasCallbacks(play.trailUpdateTask) && play.stateHandler.hasCallbacks(play.playStateTask) && play.tickHandler.hasCallbacks(play.playTickTask));
		controller.windowFocusChanged(false);
		assertFalse(play.trailHandler.hasCallbacks(play.trailUpdateTask) || play.stateHandler.hasCallbacks(play.playStateTask) || play.tickHandler.hasCallbacks(play.playTickTask));

		assertTrue(play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(play.isFinishing());
	}

	/**
	 * A chaser of its own on the test's maze ('#' wall cells, labelled with their block's size), with
	 * all ten pieces lit on the goal cell.
	 */
	private void placeChaser(int goalX, int goalY, String... maze)
	{
		controller = Robolectric.buildActivity(PLAY.class, MainTest.startIntent(Robolectric.buildActivity(MAIN.class).setup().get())).create();
		play = controller.get();
		for(int y = 0; y < play.gridRows; y++)
		{
			for(int x = 0; x < play.gridCols; x++)
			{
				play.grid[y][x] = maze.length > 0 && maze[y].charAt(x) == '#' ? 1 : 0;
			}
		}
		for(int y = 0; y < play.gridRows; y++)
		{
			for(int x = 0; x < play.gridCols; x++)
			{
				play.grid[y][x] = blockSize(play.grid, new boolean[play.gridRows][play.gridCols], x, y);
			}
		}
		for(int i = 0; i < 10; i++)
		{
			play.pieces[i] = new Panel(play, goalX, goalY, 1);
			play.pieces[i].activate();
		}
		play.chaser = new Chaser(play);
		play.chaser.activate();
		// With its goal chosen, the chaser finds the other pieces elsewhere when it picks again.
		for(int i = 1; i < 10; i++)
		{
			play.pieces[i] = new Panel(play, 0, 0, 1);
			play.pieces[i].activate();
		}
	}

	/** Updates and draws the chaser until it is drawn in the given cell; returns the cells it passed. */
	private List<String> walkTo(String last)
	{
		List<String> cells = new ArrayList<>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for(int i = 0; i < 3000 && !cells.contains(last); i++)
		{
			play.chaser.update();
			play.chaser.draw(canvas);
			String cell = Math.round((play.chaserRect.left - play.gridLeft) / play.cellSize) + "," + Math.round((play.chaserRect.top - play.gridTop) / play.cellSize);
			if(cells.isEmpty() || !cells.get(cells.size() - 1).equals(cell))
			{
				cells.add(cell);
			}
		}
		return cells;
	}

	@Test
	public void chaserFollowsItsBlockToTheCellNearestTheGoal()
	{
		String[] maze = {
			".................",
			".................",
			"..#######........",
			"..#..............",
			"..#..............",
			"..#..............",
			"..#..............",
			"..#######........",
			".................",
			"................."};
		// The chaser starts on one of the block's four corners; from each, the straight way to the
		// goal at 6,5 leaves the block, and 6,7 is the block's cell nearest the goal.
		placeChaser(6, 5, maze);
		List<String> cells = walkTo("6,7");
		assertEquals(cells.toString(), "6,7", cells.get(cells.size() - 1));
		for(String cell : cells)
		{
			String[] xy = cell.split(",");
			assertEquals(cells.toString(), '#', maze[Integer.parseInt(xy[1])].charAt(Integer.parseInt(xy[0])));
		}
	}

	@Test
	public void onItsGoalTheChaserRunsOnToTheFarEndOfTheNextWallStretch()
	{
		// An empty maze leaves the chaser in the middle, 8,4, and heads it straight for the goal;
		// the wall stretch below the goal is laid after that.
		placeChaser(8, 6);
		play.grid[8][8] = 2;
		play.grid[9][8] = 2;
		assertEquals(List.of("8,4", "8,5", "8,6", "8,7", "8,8", "8,9"), walkTo("8,9"));
	}
}
