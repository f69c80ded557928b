/*
 * Runs one round of a tilt-controlled maze game as a full-screen activity. onCreate reads axis
 * inversion, BGM volume and sensor speed from the launching intent, and sets speed and wall
 * density from the win and loss record kept in save.dat. It then draws a randomly filled 17 by 10
 * wall grid onto a 1280 by 720 bitmap and labels each wall region with its size and bounds.
 * GameView, the sprites and the three Runnable tasks are handed this activity, whose
 * package-visible fields hold the grid, panels, texts and tilt values. Accelerometer readings
 * become tiltX and tiltY, and taps go to the crosshair. The tasks run only while the window has
 * focus; they are removed on focus loss or pause.
 */
package jp.co.selmerex.escapeex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;

/**
 * Acts as the accelerometer listener itself, so onSensorChanged only has to compare the event's
 * sensor with the stored accelerometer.
 */
public class PLAY extends Activity implements SensorEventListener {   

	//センサー系
	private SensorManager sensorManager = null;		//センサーマネージャ
	private Sensor accelerometer = null;			//加速度センサー

	float trailFilling;		//1 while the trail buffer is still filling, then 0
	float tiltX;			//傾き値（X軸）
	float tiltY;			//傾き値（Y軸）
	/**
	 * Set in onCreate from sensorScale: a sensorScale of 25 gives 25/25*2.6+2 = 4.6, and 0 gives
	 * 2.0.
	 */
	private double tiltGain;		//傾きの調整用

	/**
	 * xSign and ySign are each 1 or -1, chosen by the XINV and YINV extras and multiplied into the
	 * tilt after the gain.
	 */
	private float xSign;		//X軸の反転
	private float ySign; 		//Y軸の反転
	private int sensorScale;	//加速度センサの自由度（大きいほど移動が速くなる）

	private int screenWidth = 0;						//ディスプレイの幅
	private int screenHeight = 0;						//ディスプレイの高さ
	int centerX;								//画面の中心Ｘ
	int centerY;								//画面の中心Ｙ

	/**
	 * gameWidth and gameHeight form the largest 16:9 area that fits the display; offsetX/offsetY
	 * and rightEdge/bottomEdge give its edges in screen pixels, with the unused space split evenly
	 * on both sides.
	 */
	private int gameWidth;						//ゲーム画面の幅
	int gameHeight;						//ゲーム画面の高さ
	int offsetX; 			//X軸の余剰幅（ゲーム画面と画面が異なる比率の場合はここに差分が入る）
	int rightEdge;
	int offsetY;				//Y軸の余剰幅
	int bottomEdge;

	private float textSize;

	/**
	 * Bounding box of the region being measured; onCreate resets these to inverted extremes before
	 * each countConnected call, and fillRegion copies them into gridBounds.
	 */
	private int minX;		//連結ブロックの範囲計算用
	private int maxX;		//連結ブロックの範囲計算用
	private int minY;		//連結ブロックの範囲計算用
	private int maxY;		//連結ブロックの範囲計算用
	int pieceCount;			//ピースの数
	/**
	 * The wall grid has 17 columns and 10 rows; tileSize is a cell's size in the 1280 by 720
	 * canvas bitmap, 720/10 = 72 pixels.
	 */
	int gridCols = 17;
	int gridRows = 10;
	int tileSize = 720 / gridRows;

	/**
	 * After onCreate, each cell holds 0 for an open cell, or the number of cells in the four-way
	 * connected wall region it belongs to.
	 */
	int[][] grid = new int[gridRows][gridCols];				//各ブロックのつながりを調べるマップ情報
	/**
	 * Per cell, the region's minX, maxX, minY and maxY in that order, as written by fillRegion.
	 */
	private int[][][] gridBounds = new int[gridRows][gridCols][4];		//各ブロックのつながる範囲情報
	private final int patternCount = 20;			//初期位置パターン数
	private final int patternSize = 5;			//初期位置・終了位置情報のキーの数
	/**
	 * Each of the 20 patterns lists five {column, row} cells. onCreate picks one index at random
	 * and uses the same index in targetPatterns, so start and end sets always come as a pair.
	 */
	private final int[][][] startPatterns = {{{12,0},{1,1},{4,3},{3,9},{14,8}},	//初期位置設定パターン
		{{4,0},{11,1},{0,7},{15,7},{8,9}},
		{{7,0},{0,1},{14,2},{4,7},{12,8}},
		{{16,0},{5,1},{14,6},{2,7},{9,8}},
		{{14,0},{7,2},{0,4},{15,6},{5,9}},
		{{1,0},{9,1},{16,3},{11,7},{2,9}},
		{{11,0},{3,1},{1,8},{16,8},{9,9}},
		{{8,1},{15,2},{1,3},{2,8},{13,9}},
		{{10,0},{2,1},{14,4},{0,9},{6,9}},
		{{6,1},{13,1},{1,5},{16,5},{7,8}},
		{{4,0},{15,1},{12,3},{13,9},{2,8}},
		{{12,0},{5,1},{16,7},{1,7},{8,9}},
		{{9,0},{16,1},{2,2},{12,7},{4,8}},
		{{0,0},{11,1},{2,6},{14,7},{7,8}},
		{{2,0},{9,2},{16,4},{1,6},{11,9}},
		{{15,0},{7,1},{0,3},{5,7},{14,9}},
		{{5,0},{13,1},{15,8},{0,8},{7,9}},
		{{8,1},{1,2},{15,3},{14,8},{3,9}},
		{{6,0},{14,1},{2,4},{16,9},{10,9}},
		{{10,1},{3,1},{15,5},{0,5},{9,8}}};

	final int pieceStartCount = 5;				//スタート時のピース数
	private final int[][][] targetPatterns = {{{5,0},{16,6},{0,7},{15,1},{9,9}},//終了地点設定パターン
		{{4,9},{15,0},{1,2},{13,8},{7,0}},
		{{3,0},{14,9},{1,9},{16,1},{6,8}},
		{{4,9},{9,0},{0,5},{12,8},{1,1}},
		{{1,1},{16,8},{2,7},{11,1},{9,9}},
		{{6,8},{14,2},{0,6},{15,8},{4,0}},
		{{8,1},{14,7},{1,2},{16,2},{4,9}},
		{{7,9},{12,1},{0,7},{15,8},{4,0}},
		{{5,0},{14,9},{1,3},{16,1},{8,8}},
		{{3,9},{15,9},{2,1},{12,8},{9,0}},
		{{11,0},{0,6},{16,7},{1,1},{7,9}},
		{{12,9},{1,0},{15,2},{3,8},{9,0}},
		{{13,0},{2,9},{15,9},{0,1},{10,8}},
		{{12,9},{7,0},{16,5},{4,8},{15,1}},
		{{15,1},{0,8},{14,7},{5,1},{7,9}},
		{{10,8},{2,2},{16,6},{1,8},{12,0}},
		{{8,1},{2,7},{15,2},{0,2},{12,9}},
		{{9,9},{4,1},{16,7},{1,8},{12,0}},
		{{11,0},{2,9},{15,3},{0,1},{8,8}},
		{{13,9},{1,9},{14,1},{4,8},{7,0}}};

	/**
	 * Slots 0 to 4 hold start panels built with flag 1, and slots 5 to 9 hold target panels built
	 * with flag 0, both from the pattern index chosen in onCreate.
	 */
	Panel[] pieces = new Panel[10];

	//ゲームバランス関係
	private final int maxLives = 3;			//ライフ（スタート時のライフ数）

	final int bulletCount  = 5;			//弾の数
	SpriteEffect[] bullets = new SpriteEffect[bulletCount];
	private int fillPercent = 55;				//ブロック充填率
	int bgmVolume;				//BGM再生用の音量調整
	private int reserved1;
	private int reserved2;
	private int reserved3;

	//ゲーム内演出用変数
	int playState;				//the state PlayStateTask steps through
	int idleTicks;				//playStateの各状態に残るティック数
	int stageCounter;
	/**
	 * Set in onCreate from a 0 to 9 roll, with 0 raised to 1, so it ends in the range 1 to 9.
	 */
	int bonusRoll;				//ボーナスパネル出現率
	int keysTaken;			//keys the chaser has taken; at 3 it escapes
	int caught;				//1 once a shot has hit the chaser

	String dedicationText;
	String msgText1;
	String msgText2;
	String msgText3;
	String msgText4;
	String scoreText;

	Paint paintDedication;
	Paint paintMsg1;
	Paint paintMsg2;
	Paint paintMsg3;
	Paint paintMsg4;
	Paint paintScore;

	int dedicationHalfWidth;		//各テキスト描画用のテキスト半分の幅
	int msg1HalfWidth;			//メッセージ1のテキストを描画するための半分の幅
	int msg2HalfWidth;			//メッセージ2のテキストを描画するための半分の幅
	int msg3HalfWidth;			//メッセージ3のテキストを描画するための半分の幅
	int msg4HalfWidth;			//メッセージ4のテキストを描画するための半分の幅
	int scoreHalfWidth;			//スコア表示するテキストを描画するための半分の幅

	int gridLeft;				//画面描画用：ブロック描画開始座標X
	int gridTop;	  			//画面描画用：ブロック描画開始座標Y
	double cellSize;	  		//画面描画用：一正方形の大きさ

	int messageId;			//which text GameView shows; 0 shows none

	//本クラス内サブクラス
	int particleCount = 5;										//wandering lights
	Particle[] particles = new Particle[(particleCount)];		//wandering lights

	Crosshair crosshair;			//タッチエフェクト

	/**
	 * trailX and trailY share trailLength, so trailIndex addresses the same point in both buffers.
	 */
	int trailLength = 300; 	  		//Trailの長さ
	float[] trailX = new float[trailLength]; 		//Trailの軌跡ｘ座標
	float[] trailY = new float[trailLength]; 		//Trailの軌跡ｙ座標
	int trailIndex = 0;	  		//Trailのポイント
	float trailSumX = 0;  		//sum of trailX
	float trailSumY = 0; 		//sum of trailY
	Bitmap motionBitmap = null;
	Bitmap motionDownBitmap = null;
	Bitmap shadowBitmap = null;
	Bitmap canvasBitmap = null;
	Bitmap cornerTopLeft = null;
	Bitmap cornerTopRight = null;
	Bitmap cornerBottomLeft = null;
	Bitmap cornerBottomRight = null;

	Bitmap keyBitmap = null;
	Bitmap nonBitmap = null;
	Bitmap flashBitmap = null;

	Chaser chaser;			//the chaser walking the maze

	FadeEffect overlay;
	Ripple endingScreen;

	MediaPlayer sirenPlayer = null;
	MediaPlayer bgmPlayer = null;
	MediaPlayer overPlayer = null;

	int winCount = 0; 	//クリア回数
	int lossCount = 0; 	//敗北回数
	int streak = 0;	//連勝数
	int bestStreak = 0;	//最多連勝数

	/**
	 * Delays in milliseconds for the three Handler tasks. tickDelay is not final because onCreate
	 * lowers it for players with a strong record.
	 */
	final int trailDelay = 20;
	Handler trailHandler = new Handler();
	Handler stateHandler = new Handler();
	Handler tickHandler = new Handler();

	GameView gameView;							//メイン画面

	int tickDelay = 30;
	final int stateDelay = 33;
	final int frameDelay = 1000 / 30;

	/**
	 * Six single-stream SoundPools, one per effect. soundIds holds each pool's loaded sample, and
	 * streamIds holds the stream that onPause and onDestroy stop.
	 */
	SoundPool[] soundPools = new SoundPool[6];
	int[] soundIds = new int[6];
	int[] streamIds = new int[6];

	int bgmState = 0;		//0:bgm開始待ち 1:bgm再生中

	volatile Thread worker = null;

	int backgroundColor = 0xff000000;		//動画処理中の背景色
	Rect chaserRect = new Rect();	//where the chaser was last drawn; shots are tested against it


	/**
	 * Builds the whole round in order: intent extras, the record and the difficulty derived from
	 * it, sounds and bitmaps, the 16:9 game area, then wall generation, drawing and region
	 * labelling. Sprites, texts and GameView come last. The accelerometer is looked up here but is
	 * registered only in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bundleに値があれば取得	
		Bundle extras = getIntent().getExtras();

		if (extras == null) {finish();}

		// XINV and YINV must be 0 or 1, and any other value calls finish(). getInt returns 0 for a
		// missing key, so an absent extra means no inversion.
		switch (extras.getInt("XINV")) {

		case 0:
			xSign = 1;
			break;
		case 1:
			xSign = -1;
			break;
		default:
			finish();
			break;

		}

		switch (extras.getInt("YINV")) {
		case 0:
			ySign = 1;
			break;
		case 1:
			ySign = -1;
			break;
		default:
			finish();
			break;

		}

		// BGMV is a percentage; it is divided by 100 when the BGM starts.
		bgmVolume = extras.getInt("BGMV");
		sensorScale = extras.getInt("SCPS");
		tiltGain = sensorScale / 25d * 2.6 + 2d;

		reserved1 = extras.getInt("RESV1");
		reserved2 = extras.getInt("RESV2");
		reserved3 = extras.getInt("RESV3");

		loadRecord();

		// Difficulty follows the saved record. Adding 4 to each count keeps the ratio near 50% for
		// short records and keeps the divisor from being zero. For example, 16 wins and 0 losses
		// gives 20/24 = 83.3%, tickDelay drops by 4 to 26, and the fill becomes 93.3, which is
		// clamped to 75.
		int wins = winCount + 4;
		int losses = lossCount + 4;
		double winPercent = (double)wins / (losses + wins) * 100d;
		// tickDelay drops by one for every 10 points above 40, but only once the ratio exceeds 50;
		// 55% truncates (55-40)/10 to 1, giving 29.
		if (winPercent > 50d){tickDelay -= (int) ((winPercent - 40d) / 10d);}
		// The fill rate is the win ratio plus 10, clamped to 25..75. With no record, 4/8 = 50%
		// leaves tickDelay at 30 and gives 60. With 0 wins and 16 losses, 4/24 = 16.7% gives 26.7,
		// which truncates to 26.
		winPercent += 10d;
		if (winPercent > 50d + 25d) {winPercent = 50d + 25d;
		}else if (winPercent < 50d - 25d) {winPercent = 50d - 25d;}
		fillPercent = (int) winPercent;	

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		soundPools[0] = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundIds[0] = soundPools[0].load(getApplicationContext(), R.raw.tapxa , 1);
		soundPools[1] = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundIds[1] = soundPools[1].load(getApplicationContext(), R.raw.tapxb, 1);
		soundPools[2] = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundIds[2] = soundPools[2].load(getApplicationContext(), R.raw.shot, 1);
		soundPools[3] = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundIds[3] = soundPools[3].load(getApplicationContext(), R.raw.shot_hit, 1);
		soundPools[4] = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundIds[4] = soundPools[4].load(getApplicationContext(), R.raw.get, 1);
		soundPools[5] = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundIds[5] = soundPools[5].load(getApplicationContext(), R.raw.flare, 1);

		sirenPlayer = MediaPlayer.create(this, R.raw.sairen);

		bgmPlayer = MediaPlayer.create(this, R.raw.bgm_play2);
		bgmPlayer.setLooping(true);

		overPlayer = MediaPlayer.create(this, R.raw.bgm_over);

		WindowManager wm;
		wm=(WindowManager)getSystemService(WINDOW_SERVICE);

		@SuppressWarnings("deprecation")
		Display rdis=wm.getDefaultDisplay();  
		screenWidth = rdis.getWidth();
		screenHeight = rdis.getHeight();

		centerX = screenWidth / 2;
		centerY = screenHeight / 2;	

		// Text size is one fifth of half the screen height, for example 540/5 = 108 pixels on a
		// 1080-pixel-tall screen.
		textSize = centerY / 5;

		// Compares against 16:9 by cross-multiplying, which keeps the test in integers. For
		// 1280x800, 11520 < 12800, so the area is 1280x720 with 40-pixel bars above and below. For
		// 2400x1080, 21600 > 17280, so it is 1920x1080 with 240-pixel bars at the sides.
		if(screenWidth * 9 == screenHeight * 16) {//ディスプレイがちょうど16:9の場合
			gameWidth = screenWidth;
			gameHeight = screenHeight;
			offsetX = 0;
			rightEdge = screenWidth;
			offsetY = 0;
			bottomEdge = screenHeight;
		}else if(screenWidth * 9 < screenHeight * 16){//ディスプレイが16:9より縦長の場合
			gameWidth = screenWidth;
			gameHeight = screenWidth * 9 / 16;
			offsetX = 0;
			rightEdge = screenWidth;
			offsetY = (screenHeight - gameHeight) / 2;
			bottomEdge = offsetY + gameHeight;
		}else{gameWidth = screenHeight * 16 / 9;
		gameHeight = screenHeight;
		offsetX = (screenWidth - gameWidth) / 2;
		rightEdge = offsetX +  gameWidth;
		offsetY = 0;
		bottomEdge = screenHeight;
		}

		//画面描画用値
		cellSize = (double)gameHeight / gridRows;
		gridLeft = offsetX + (int) ((rightEdge - offsetX - cellSize * gridCols) / 2);
		gridTop = offsetY;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses half the memory of ARGB_8888 for the decoded art but keeps no alpha
		// channel; the composed canvas bitmap below uses ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		motionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.motion, options);
		motionDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.motiondown, options);
		shadowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shadow, options);
		cornerTopLeft = BitmapFactory.decodeResource(getResources(), R.drawable.lu, options);
		cornerTopRight = BitmapFactory.decodeResource(getResources(), R.drawable.ru, options);
		cornerBottomLeft = BitmapFactory.decodeResource(getResources(), R.drawable.ld, options);
		cornerBottomRight = BitmapFactory.decodeResource(getResources(), R.drawable.rd, options);
		keyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.key2, options);

		flashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flash2, options);
		nonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.non2, options);

		// Walls are composed once into a fixed 1280 by 720 bitmap in tile units, independent of
		// the screen size computed above.
		canvasBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);   

		Paint paint = new Paint();  
		paint.setStyle(Paint.Style.FILL);   
		paint.setColor(Color.argb(255, 0, 0, 0));

		Random rnd = new Random(System.currentTimeMillis());

		bonusRoll = rnd.nextInt(10);

		// ox centres the 17 tiles in 1280 pixels, (1280 - 17*72)/2 = 28. os = 36 grows each drawn
		// tile by half a tile on every side, so the 200x200 source is scaled into a 144-pixel
		// square that overlaps its neighbours.
		int ox = (1280 - gridCols * tileSize) / 2;
		int os = tileSize / 2;
		Rect sr = new Rect(0, 0, 200 ,200);
		Rect dr = new Rect();

		int i, j, index;

		for(j = 0; j < gridRows; j++){
			for(i = 0; i < gridCols; i++){
				grid[j][i] = 0;

			}
		}

		index = rnd.nextInt(patternCount);

		// Start cells are marked 1 only so that the random fill below skips them. That loop resets
		// them to 0, which keeps every start cell open.
		for (i = 0; i < patternSize; i++){
			grid[startPatterns[index][i][1]][startPatterns[index][i][0]] = 1;
			pieces[i] = new Panel(this, startPatterns[index][i][0], startPatterns[index][i][1], 1);
		}
		pieceCount = pieceStartCount;	//パネルの数
		for (i = 0; i < patternSize; i++){
			pieces[i + pieceStartCount] = new Panel(this, targetPatterns[index][i][0], targetPatterns[index][i][1], 0);
		}

		// Every other cell becomes a wall with probability fillPercent out of 100 and has its
		// shadow drawn at once, so all shadows lie beneath the corner pieces drawn in the next
		// pass.
		for(j = 0; j < gridRows; j++){
			for(i = 0; i < gridCols; i++){
				if (grid[j][i] == 1) {
					grid[j][i] = 0;
				}else{ 
					if(rnd.nextInt(100) < fillPercent){
						dr.left = i * tileSize + ox - os;
						dr.top = j * tileSize - os;
						dr.right = i * tileSize + tileSize + ox + os;
						dr.bottom = j * tileSize + tileSize + os;

						canvas.drawBitmap(shadowBitmap, sr, dr,null);
						grid[j][i] = 1; 
					}
				}
			}
		}

		// Draws a corner bitmap at each of a wall cell's four corners when every in-grid cell
		// among the three touching that corner is open. The outer corners of the grid's four
		// corner cells, where no neighbour is in the grid, are always drawn.
		for(j = 0; j < gridRows; j++){
			for(i = 0; i < gridCols; i++){
				if (grid[j][i] != 0) {
					dr.left = i * tileSize + ox - os;
					dr.top = j * tileSize - os;
					dr.right = i * tileSize + tileSize + ox + os;
					dr.bottom = j * tileSize + tileSize + os;

					if (j == 0){
						if (i == 0){
							canvas.drawBitmap(cornerTopLeft, sr, dr, null);
						}else if(grid[j][i-1] == 0){
							canvas.drawBitmap(cornerTopLeft, sr, dr, null);
						}
					}else{
						if (i == 0){
							if(grid[j-1][i] == 0){
								canvas.drawBitmap(cornerTopLeft, sr, dr, null);
							}
						}else if(grid[j-1][i-1] == 0 && grid[j][i-1] == 0 && grid[j-1][i] == 0) {
							canvas.drawBitmap(cornerTopLeft, sr, dr, null);
						}
					}
					if (j == 0){
						if (i == gridCols - 1){
							canvas.drawBitmap(cornerTopRight, sr, dr, null);
						}else if(grid[j][i+1] == 0){
							canvas.drawBitmap(cornerTopRight, sr, dr, null);
						}
					}else{
						if (i == gridCols - 1){
							if(grid[j-1][i] == 0){
								canvas.drawBitmap(cornerTopRight, sr, dr, null);
							}
						}else if(grid[j-1][i+1] == 0 && grid[j][i+1] == 0 && grid[j-1][i] == 0) {
							canvas.drawBitmap(cornerTopRight, sr, dr, null);
						}
					}
					if (j == gridRows - 1){
						if (i == 0){
							canvas.drawBitmap(cornerBottomLeft, sr, dr, null);
						}else if(grid[j][i-1] == 0){
							canvas.drawBitmap(cornerBottomLeft, sr, dr, null);
						}
					}else{
						if (i == 0){
							if(grid[j+1][i] == 0){
								canvas.drawBitmap(cornerBottomLeft, sr, dr, null);
							}
						}else if(grid[j+1][i-1] == 0 && grid[j][i-1] == 0 && grid[j+1][i] == 0) {
							canvas.drawBitmap(cornerBottomLeft, sr, dr, null);
						}
					}
					if (j == gridRows - 1){
						if (i == gridCols - 1){
							canvas.drawBitmap(cornerBottomRight, sr, dr, null);
						}else if(grid[j][i+1] == 0){
							canvas.drawBitmap(cornerBottomRight, sr, dr, null);
						}
					}else{
						if (i == gridCols - 1){
							if(grid[j+1][i] == 0){
								canvas.drawBitmap(cornerBottomRight, sr, dr, null);
							}
						}else if(grid[j+1][i+1] == 0 && grid[j][i+1] == 0 && grid[j+1][i] == 0) {
							canvas.drawBitmap(cornerBottomRight, sr, dr, null);
						}
					}

				}
			}
		}

		// countConnected turns one region's cells from 1 to 2 while widening the bounds, and
		// fillRegion then writes size+2 and the bounds into each of them. For example, a lone run
		// at columns 4 to 6 of row 2 counts 3, so its cells get 5 and bounds {4, 6, 2, 2}.
		for(j = 0; j < gridRows; j++){
			for(i = 0; i < gridCols; i++){
				if (grid[j][i] == 1) {
					minX = gridCols - 1;
					maxX = 0;
					minY = gridRows - 1;
					maxY = 0;
					index = countConnected(i, j);
					fillRegion(i, j, index +2);
				}
			}
		}
		// Removing the offset leaves each wall cell holding its region size (3 in the example
		// above) and open cells at 0. The offset keeps every label at 3 or more, which fillRegion
		// treats as done, and keeps labels apart from the 1 and 2 that mark unprocessed and
		// in-progress cells.
		for(j = 0; j < gridRows; j++){
			for(i = 0; i < gridCols; i++){
				if (grid[j][i] != 0) {grid[j][i] = grid[j][i] - 2;
				}
			}
		}
		keysTaken = 0;

		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		setContentView(layout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		for (i = 0; i < particleCount; i++){
			particles[i] = new Particle(this);
		}

		crosshair = new Crosshair(this);	//タッチエフェクト系

		//弾（５個）
		for (i = 0; i < bulletCount; i++){
			bullets[i] = new SpriteEffect(this);
		}

		chaser = new Chaser(this);

		overlay = new FadeEffect(this);//画面の切替や点滅点灯を、オーバーレイで操作
		endingScreen = new Ripple(this); //エンディングの作成

		//テキスト系
		dedicationText = "I dedicate this work to Kiki who lived freely strongly. January.6,2013";
		paintDedication = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintDedication.setColor(Color.rgb(255, 50, 50));
		paintDedication.setTextSize(textSize);
		dedicationHalfWidth = (int) paintDedication.measureText(dedicationText) / 2;


		msgText1 = getString(R.string.msg1);
		paintMsg1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintMsg1.setColor(Color.rgb(255, 50, 50));
		paintMsg1.setTextSize(textSize);
		msg1HalfWidth = (int) paintMsg1.measureText(msgText1) / 2;

		msgText2 = getString(R.string.msg2);
		paintMsg2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintMsg2.setColor(Color.rgb(50, 50, 255));
		paintMsg2.setTextSize(textSize);
		msg2HalfWidth = (int) paintMsg2.measureText(msgText2) / 2;

		msgText3 = getString(R.string.msg3);
		paintMsg3 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintMsg3.setColor(Color.rgb(255, 255, 50));
		paintMsg3.setTextSize(textSize);
		msg3HalfWidth = (int) paintMsg3.measureText(msgText3) / 2;

		msgText4 = getString(R.string.msg4);
		paintMsg4 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintMsg4.setColor(Color.rgb(50, 50, 255));
		paintMsg4.setTextSize(textSize);
		msg4HalfWidth = (int) paintMsg4.measureText(msgText4) / 2;

		// Built once from the record as loaded, so the line shows the counts from before this
		// round.
		scoreText = new StringBuilder(String.valueOf(getString(R.string.score))).append(" ").append(String.valueOf(winCount)).append(getString(R.string.win)).append(",").append(String.valueOf(lossCount)).append(getString(R.string.loss)).toString();
		paintScore = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintScore.setColor(Color.rgb(255, 255, 50));
		paintScore.setTextSize(textSize);
		scoreHalfWidth = (int) paintScore.measureText(scoreText) / 2;

		// Add the GameView to the layout
		gameView = new GameView(this, this);
		layout.addView(gameView);

		trailFilling = 1;

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Only the first accelerometer in the list is used. With none, accelerometer stays null,
		// onResume registers nothing, and tiltX and tiltY stay at 0.
		final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

		if (sensors.size() > 0) {
			accelerometer =   sensors.get(0);			//加速度センサーを取得
		}

		playState = 400;
		messageId = 0;

		if (bonusRoll == 0) {bonusRoll = 1;}

	}

	/**
	 * Overwrites save.dat in private app storage with four decimal lines, winCount, lossCount,
	 * streak and bestStreak, in the order loadRecord reads them; any I/O error is only logged.
	 */
	final void saveRecord(){ 
		// ファイル名が重要。第２引数のModeにMode_PRIVATE指定で上書き
		try {
			// 書き込み
			//FileOutputStream型のオブジェクトを取得
			FileOutputStream out = openFileOutput("save.dat", Context.MODE_PRIVATE); 
			out.write(new StringBuilder(String.valueOf(winCount)).append("\n").toString().getBytes());
			out.write(new StringBuilder(String.valueOf(lossCount)).append("\n").toString().getBytes());
			out.write(new StringBuilder(String.valueOf(streak)).append("\n").toString().getBytes());
			out.write(new StringBuilder(String.valueOf(bestStreak)).append("\n").toString().getBytes());


			//最後に close は忘れずに
			out.close();
		} catch (Exception e) {
			Log.e("recordfileError", e.toString());
		}
	}

	/**
	 * Reads the four lines written by saveRecord. If parsing fails part way, the fields read so
	 * far keep their new values and the rest keep what they held. A missing file sets all four to
	 * 0 and creates the file.
	 */
	private void loadRecord() {
		//まず、ファイルの存在確認
		if (this.getFileStreamPath("save.dat").exists()) {
			//存在するなら読み込み
			try {
				FileInputStream in = openFileInput("save.dat");
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

				winCount = Integer.parseInt(reader.readLine());
				lossCount = Integer.parseInt(reader.readLine());
				streak = Integer.parseInt(reader.readLine());
				bestStreak = Integer.parseInt(reader.readLine());

				reader.close();
				//FileInputStream オブジェクトのclose
				in.close(); 
			} catch (Exception e) {
				Log.e("recordfileError", e.toString());
			}
		}else{
			//存在しない
			winCount = 0;
			lossCount = 0;
			streak = 0;
			bestStreak = 0;
			saveRecord();
		}
	}

	/**
	 * Recursive four-way flood count from (x, y). It returns 0 off the grid or on any cell not
	 * equal to 1. Otherwise it marks the cell 2 so it is counted once, widens minX..maxY, and adds
	 * the counts of its four neighbours. The caller must reset the bounds first.
	 */
	public int countConnected(int x, int y){

		if(x < 0 || gridCols <= x || y < 0 || gridRows <= y || grid[y][x] != 1){
			return 0;
		}else{
			grid[y][x] = 2;
			if(x < minX) minX = x;
			if(x > maxX) maxX = x;
			if(y < minY) minY = y;
			if(y > maxY) maxY = y;

			return 1 + countConnected(x - 1, y) + countConnected(x + 1, y) + countConnected(x, y - 1) + countConnected(x, y + 1);
		}

	}


	/**
	 * Second flood over the cells countConnected marked 2. It writes index and the current bounds
	 * into each and recurses, stopping on open cells and on cells already labelled 3 or more. It
	 * always returns 0, and onCreate ignores the result.
	 */
	public int fillRegion(int x, int y, int index){

		if(x < 0 || gridCols <= x || y < 0 || gridRows <= y || grid[y][x] == 0 || grid[y][x] >= 3){
			return 0;
		}else{
			grid[y][x] = index;
			gridBounds[y][x][0] = minX;
			gridBounds[y][x][1] = maxX;
			gridBounds[y][x][2] = minY;
			gridBounds[y][x][3] = maxY;

			fillRegion(x - 1, y, index);
			fillRegion(x + 1, y, index);
			fillRegion(x, y - 1, index);
			fillRegion(x, y + 1, index);

			return 0;
		}

	}

	/**
	 * Registers the accelerometer at game rate each time the activity resumes; onPause unregisters
	 * it, so readings arrive only while the activity is in front.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (accelerometer != null) {sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
	}	



	/**
	 * Posts each of the three tasks on focus gain and removes them on focus loss, so game time
	 * does not advance without focus. The BGM restarts only if bgmState is 1, at bgmVolume
	 * percent; 80 gives 0.8 on both channels.
	 */
	@Override
	public  void onWindowFocusChanged(boolean hasFocus){

		if(hasFocus){
			if(bgmPlayer != null && bgmPlayer.isPlaying() == false){
				if(bgmState == 1){
					bgmPlayer.setVolume(bgmVolume / 100f, bgmVolume / 100f);
					bgmPlayer.start();
				}
			}	
			trailHandler.postDelayed(trailUpdateTask, trailDelay);
			stateHandler.postDelayed(playStateTask, stateDelay);
			tickHandler.postDelayed(playTickTask, tickDelay);

		}else{
			trailHandler.removeCallbacks(trailUpdateTask);
			stateHandler.removeCallbacks(playStateTask);
			tickHandler.removeCallbacks(playTickTask);
		}

		super.onWindowFocusChanged(hasFocus);
	}


	/**
	 * Stops each pool's recorded stream, pauses any playing track, unregisters the sensor and
	 * removes the tasks; onWindowFocusChanged posts the tasks again when focus returns.
	 */
	@Override
	public void onPause() {
		super.onPause();
		soundPools[0].stop(streamIds[0]);
		soundPools[1].stop(streamIds[1]);
		soundPools[2].stop(streamIds[2]);
		soundPools[3].stop(streamIds[3]);
		soundPools[4].stop(streamIds[4]);
		soundPools[5].stop(streamIds[5]);

		if(sirenPlayer != null){
			if(sirenPlayer.isPlaying()){sirenPlayer.pause();}
		}

		if(bgmPlayer != null){
			if(bgmPlayer.isPlaying()){bgmPlayer.pause();}
		}

		if(overPlayer != null){
			if(overPlayer.isPlaying()){overPlayer.pause();}
		}

		sensorManager.unregisterListener(this);

		trailHandler.removeCallbacks(trailUpdateTask);
		stateHandler.removeCallbacks(playStateTask);
		tickHandler.removeCallbacks(playTickTask);

	}	


	@Override
	protected void onStop() {
		super.onStop();
	}	

	/**
	 * Releases every SoundPool and MediaPlayer and recycles every bitmap field, setting each field
	 * to null afterwards.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Thread.interrupted();
		soundPools[0].stop(streamIds[0]);
		soundPools[0].release();
		soundPools[0]=null;
		soundPools[1].stop(streamIds[1]);  
		soundPools[1].release();
		soundPools[1]=null;  
		soundPools[2].stop(streamIds[2]);  
		soundPools[2].release();
		soundPools[2]=null;
		soundPools[3].stop(streamIds[3]);  
		soundPools[3].release();
		soundPools[3]=null;  
		soundPools[4].stop(streamIds[4]);  
		soundPools[4].release();
		soundPools[4]=null;
		soundPools[5].stop(streamIds[5]);  
		soundPools[5].release();
		soundPools[5]=null;

		sirenPlayer.stop();
		sirenPlayer.release();
		sirenPlayer=null;

		bgmPlayer.stop();
		bgmPlayer.release();
		bgmPlayer=null;

		overPlayer.stop();
		overPlayer.release();
		overPlayer=null;

		gameView = null;
		if(motionBitmap != null){
			motionBitmap.recycle();
			motionBitmap = null;
		}

		if(motionDownBitmap != null){
			motionDownBitmap.recycle();
			motionDownBitmap = null;
		}

		if(canvasBitmap != null){
			canvasBitmap.recycle();
			canvasBitmap = null;
		}

		if(keyBitmap != null){
			keyBitmap.recycle();
			keyBitmap = null;
		}

		if(shadowBitmap != null){
			shadowBitmap.recycle();
			shadowBitmap = null;
		}	

		if(cornerTopLeft != null){
			cornerTopLeft.recycle();
			cornerTopLeft = null;
		}	

		if(cornerTopRight != null){
			cornerTopRight.recycle();
			cornerTopRight = null;
		}	

		if(cornerBottomLeft != null){
			cornerBottomLeft.recycle();
			cornerBottomLeft = null;
		}	

		if(cornerBottomRight != null){
			cornerBottomRight.recycle();
			cornerBottomRight = null;
		}	

		if(flashBitmap != null){
			flashBitmap.recycle();
			flashBitmap = null;
		}	

		if(nonBitmap != null){
			nonBitmap.recycle();
			nonBitmap = null;
		}	
		System.gc();
		System.gc();
		System.gc();
		System.gc();

	}

	/**
	 * Consumes the key-down of every key except volume up and down; those two, and all key-up
	 * events, go on to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 押されたキーが音量調整のキー以外なら無視
		if (event.getAction() == KeyEvent.ACTION_DOWN) {  
			switch(event.getKeyCode()) {  
			case KeyEvent.KEYCODE_VOLUME_DOWN:   
			case KeyEvent.KEYCODE_VOLUME_UP:   
				break;
			default:
				return true;
			}  
		}

		return super.dispatchKeyEvent(event);
	}	


	/**
	 * Maps the sensor's Y reading to tiltX and its X reading to tiltY, then scales them by
	 * tiltGain and flips them by the axis signs. With a gain of 4.6 and xSign -1, a reading of 2.0
	 * gives tiltX = -9.2.
	 */
	@Override 
	public void onSensorChanged(SensorEvent event) { 
		if (event.sensor == accelerometer) {
			tiltX = event.values[1];
			tiltY = event.values[0];
			tiltX *= tiltGain;
			tiltY *= tiltGain;
			tiltX *= xSign;
			tiltY *= ySign;
		} 

	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { 

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// Taps count only while keysTaken is below 3 and caught is not 1. All touch events
			// are consumed either way.
			if (keysTaken < 3 && caught != 1) {//オーバーレイが閉じていれば（画面操作など）
				crosshair.click();//クリックエフェクトを更新
			}

		}else if(event.getAction() == MotionEvent.ACTION_UP){

		}
		return true;
	}

	/**
	 * These tasks are built as field initializers with this activity, before onCreate runs.
	 * onWindowFocusChanged posts them to and removes them from their own Handlers, and onPause
	 * removes them too.
	 */
	Runnable trailUpdateTask = new TrailUpdateTask(this);
	Runnable playStateTask = new PlayStateTask(this);
	Runnable playTickTask = new PlayTickTask(this);

}
