package jp.co.selmerex.escapeex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Title screen. It keeps the seven values of setting.dat and hands them to SETTING and PLAY.
 */
public class MAIN extends Activity
{

	SoundPool soundPool;
	int clickSoundId;
	int clickStreamId;
	// 0 while no usage dialog is open, 1 while one is
	int state = 0;
	String usageLabel;
	String manualLabel;

	// The lines of setting.dat in the order SETTING writes them: invert X, invert Y, BGM volume,
	// SCPS, then the three reserved values
	int invertX = 0;
	int invertY = 0;
	int volume = 50;
	int scpsValue = 25;
	int reserved1 = 0;
	int reserved2 = 0;
	int reserved3 = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(Color.rgb(0, 0, 0));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        setContentView(linearLayout);

        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        clickSoundId = soundPool.load(getApplicationContext(), R.raw.click, 1);

        usageLabel = getString(R.string.usage);
        manualLabel = getString(R.string.manual);
        readSettings();

        TextView titleName = new TextView(this);
        titleName.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
        titleName.setText(getString(R.string.app_name));
        titleName.setTextSize(25f);
        titleName.setTextColor(Color.WHITE);
        linearLayout.addView(titleName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addButton(linearLayout, R.string.start, new StartPlayClickListener(this));
        addButton(linearLayout, R.string.setting, new OpenSettingClickListener(this));
        addButton(linearLayout, R.string.info, new MainInfoClickListener(this));
        addButton(linearLayout, R.string.exit, new ExitClickListener(this));
    }

    private void addButton(LinearLayout linearLayout, int textId, View.OnClickListener listener)
    {
        Button button = new Button(this);
        button.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
        button.setText(getString(textId));
        button.setOnClickListener(listener);
        button.setTextSize(20f);
        button.setTextColor(Color.rgb(0, 0, 0));
        LinearLayout.LayoutParams params =
        	new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 10, 0, 0);
        linearLayout.addView(button, params);
    }

    /**
     * Reads setting.dat in the order SETTING's saveSettings writes it. Without the file the
     * defaults stay; lines missing at the end keep the values they had.
     */
    private void readSettings()
    {
    	if(getFileStreamPath("setting.dat").exists())
    	{
    		try
    		{
    			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("setting.dat"), "UTF-8"));
    			invertX = Integer.parseInt(reader.readLine());
    			invertY = Integer.parseInt(reader.readLine());
    			volume = Integer.parseInt(reader.readLine());
    			scpsValue = Integer.parseInt(reader.readLine());
    			reserved1 = Integer.parseInt(reader.readLine());
    			reserved2 = Integer.parseInt(reader.readLine());
    			reserved3 = Integer.parseInt(reader.readLine());
    			reader.close();
    		}
    		catch(Exception e)
    		{
    			Log.e("recordfileError",e.toString());
    		}
    	}
    }

    // Request code 123 comes back from both SETTING and PLAY; reading the file again is harmless
    // after PLAY and brings SETTING's saved values to the next game.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(requestCode==123)
    	{
    		readSettings();
    	}
    }

}
