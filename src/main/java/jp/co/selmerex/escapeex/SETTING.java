/*
 * Shows a full-screen settings form built in code and saves it to a private file when OK is
 * tapped. onCreate reads seven int extras, closing at once if none were passed, and fills two 0 to
 * 100 seek bars and two check boxes from them. onClick turns the check boxes into 0 or 1, plays
 * the click sound and calls saveSettings, which writes all seven values to setting.dat before the
 * screen closes. The three reserved values are written back exactly as they were read.
 */
package jp.co.selmerex.escapeex;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;

public class SETTING extends Activity implements View.OnClickListener
{

	/**
	 * saveSettings reads the volume and SCPS values straight from these bars, not from bgmVolume
	 * and scpsValue.
	 */
	SeekBar bgmSeekBar;
	SeekBar scpsSeekBar;

	private CheckBox invertXBox;
	private CheckBox invertYBox;
	private Button okButton;
	/**
	 * Left and right padding of both seek bars, in pixels.
	 */
	private int padding = 50;

	/**
	 * 0 or 1 after onClick; onCreate treats any nonzero value as checked.
	 */
	private int invertX;
	private int invertY;
	private int bgmVolume;
    private int scpsValue;
    /**
     * Never shown or edited; kept only so saveSettings can write them back.
     */
    private int reserved1;
    private int reserved2;
    private int reserved3;
	
	private SoundPool soundPool;
	private int clickSoundId;
    private int clickStreamId;
    ViewGroup.MarginLayoutParams marginButton;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {    	
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
    	// With no extras the screen closes before any view or SoundPool is made.
    	if(bundle==null)
	   	{
        	finish();
        	return;
        }
        // Bundle.getInt returns 0 for a missing key, so each absent value starts unchecked or at
        // 0.
        invertX = bundle.getInt("XINV");
        invertY = bundle.getInt("YINV");
        bgmVolume = bundle.getInt("BGMV");
        scpsValue = bundle.getInt("SCPS");
        reserved1 = bundle.getInt("RESV1");
        reserved2 = bundle.getInt("RESV2");
        reserved3 = bundle.getInt("RESV3");
        
        // Window features must be requested before setContentView, which comes below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(Color.rgb(0, 0, 0));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        setContentView(linearLayout);
        
        // One stream is enough for the single click sound; the pool is released in onDestroy.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        clickSoundId = soundPool.load(getApplicationContext(), R.raw.click, 1);
        
        TextView volName = new TextView(this);
        volName.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
        volName.setText(getString(R.string.bgmv));
        volName.setTextSize(25f);
        volName.setTextColor(Color.WHITE);
        setWrap(volName);
        linearLayout.addView(volName);
        
        bgmSeekBar = new SeekBar(this);
        bgmSeekBar.setMax(100);
        // SeekBar clamps progress to 0 to 100, so a passed value such as 150 shows and is saved as
        // 100.
        bgmSeekBar.setProgress(bgmVolume);
        bgmSeekBar.setPadding(padding, 0, padding, 0);
        linearLayout.addView(bgmSeekBar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        
        TextView scpsName = new TextView(this);
        scpsName.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
        scpsName.setText(getString(R.string.scps));
        scpsName.setTextSize(25f);
        scpsName.setTextColor(Color.WHITE);
        setWrap(scpsName);
        linearLayout.addView(scpsName);
        
        scpsSeekBar = new SeekBar(this);
        scpsSeekBar.setMax(100);
        scpsSeekBar.setProgress(scpsValue);
        scpsSeekBar.setPadding(padding, 0, padding, 10);
        linearLayout.addView(scpsSeekBar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        
        invertXBox = new CheckBox(this);
        invertXBox.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
        invertXBox.setText(getString(R.string.invx));
        invertXBox.setTextColor(Color.rgb(255, 255, 255));
        invertXBox.setTextSize(25f);
        // Any nonzero value counts as checked, for example 2 as well as 1.
        if(invertX==0)
        {
        	invertXBox.setChecked(false);
        }
        else
        {
        	invertXBox.setChecked(true);
        }
        setWrap(invertXBox);
        linearLayout.addView(invertXBox);
        invertYBox = new CheckBox(this);
        invertYBox.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
        invertYBox.setText(getString(R.string.invy));
        invertYBox.setTextColor(Color.rgb(255, 255, 255));
        invertYBox.setTextSize(25f);
        if(invertY==0)
        {
        	invertYBox.setChecked(false);
        }
        else
        {
            invertYBox.setChecked(true);
        }
        setWrap(invertYBox);
        linearLayout.addView(invertYBox);
        
        okButton = new Button(this);
        okButton.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
        okButton.setText("  OK  ");
        okButton.setOnClickListener(this);
        okButton.setTextSize(20f);
        okButton.setTextColor(Color.rgb(0, 0, 0));
        setWrap(okButton);
        linearLayout.addView(okButton);
        
        // setWrap gave the button LinearLayout params, which extend MarginLayoutParams, so the
        // cast holds. No layout has run yet, so the 10-pixel top margin applies on the first pass.
        marginButton = (ViewGroup.MarginLayoutParams)okButton.getLayoutParams();
        marginButton.setMargins(0, 10, 0, 0);
    }
    
    /**
     * addView without params keeps these wrap_content params on each view.
     */
    private static void setWrap(View view)
    {
		ViewGroup.LayoutParams params =
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
	}
    
	public void onClick(View view)
	{
		clickStreamId = soundPool.play(clickSoundId, 1f, 1f, 0, 0, 1f);
    	// Only the check boxes are read here; the seek bar values are read inside saveSettings.
    	if(invertXBox.isChecked())
    	{
    		invertX=1;
    	}
    	else
    	{
    		invertX=0;
    	}
    	if(invertYBox.isChecked())
    	{
    		invertY=1;
    	}
    	else
    	{
    		invertY=0;
    	}
    	saveSettings();
    	// finish is called without setResult, so the new values travel only through setting.dat.
    	this.finish();
	}
	
	// One value per line: invert X, invert Y, BGM volume, SCPS, then the three reserved values
	private void saveSettings()
    {
		try
		{
			// MODE_PRIVATE replaces any earlier file, so each save writes all seven lines afresh.
			FileOutputStream fileOut = openFileOutput("setting.dat",MODE_PRIVATE);
			fileOut.write((String.valueOf(invertX) + "\n").getBytes());
			fileOut.write((String.valueOf(invertY) + "\n").getBytes());
	        // Seek bar progress is written, so a volume changed on screen is saved even though
	        // bgmVolume itself never changes.
	        fileOut.write((String.valueOf(bgmSeekBar.getProgress()) + "\n").getBytes());
	        fileOut.write((String.valueOf(scpsSeekBar.getProgress()) + "\n").getBytes());
	        fileOut.write((String.valueOf(reserved1) + "\n").getBytes());
	        fileOut.write((String.valueOf(reserved2) + "\n").getBytes());
	        fileOut.write((String.valueOf(reserved3) + "\n").getBytes());
	        fileOut.close();
		}
		catch(Exception e)
		{
			// A failed write is only logged; the screen still closes, and the file may hold fewer
			// than seven lines.
			Log.e("recordfileError",e.toString());
		}
    }
	
    /**
     * These lifecycle overrides add nothing beyond the default behaviour.
     */
    @Override
    public void onStart()
    {
    	super.onStart();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Without extras onCreate closed the screen before the pool was made.
    	if(soundPool != null)
    	{
    		soundPool.release();
    		soundPool = null;
    	}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }
    
    // Key presses other than BACK are swallowed; BACK and key releases go through
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	switch (event.getAction())
        {
          case KeyEvent.ACTION_DOWN:
            switch (event.getKeyCode())
            {
              case KeyEvent.KEYCODE_BACK:
                break;
              default:
                // Returning true marks the press handled, so it never reaches the views; BACK
                // falls through and closes the screen by default.
                return true;
            }
            break;
        }
    	return super.dispatchKeyEvent(event);
    }
    
}
