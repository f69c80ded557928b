package jp.co.selmerex.escapeex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): Robolectric plays the device's part and opens the title screen,
 * then the texts it shows are printed. The plain test run leaves this class out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start()
	{
		MAIN main = Robolectric.buildActivity(MAIN.class).create().start().resume().visible().get();
		print(main.getWindow().getDecorView());
	}

	private static void print(View view)
	{
		if(view instanceof TextView)
		{
			System.out.println((view instanceof android.widget.Button ? "[" : "") + ((TextView)view).getText() + (view instanceof android.widget.Button ? "]" : ""));
		}
		if(view instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				print(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
