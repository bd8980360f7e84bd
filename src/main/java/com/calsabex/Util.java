/*
 * Static UI helpers: switching short displays to full screen, building padded TextViews that can
 * be selected, mapping null to a placeholder, and a click listener that opens a dialog by id. It
 * also holds two public static strings for a shared endpoint and region name.
 */
package com.calsabex;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.util.AndroidRuntimeException;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class Util {

	public interface onOkAction
	{
		void Action();
	}
	
	static public String globalendpoint = null;
	static public String globalregionname = null;
	
	public static void maximize(Activity _a)
	{
		Display display = _a.getWindowManager().getDefaultDisplay();		

		// Only displays under 600 pixels tall lose their title and go full screen; taller ones are
		// left unchanged.
		if(display.getHeight() < 600 ) { 
			try {
				_a.requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (AndroidRuntimeException e) {
				// content already set; the title cannot be removed any more
			}
			_a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	public static void maximize(Dialog _d)
	{
		Display display = _d.getWindow().getWindowManager().getDefaultDisplay();		

		if(display.getHeight() < 600 ) { 
			try {
				_d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (AndroidRuntimeException e) {
				// content already set; the title cannot be removed any more
			}
			_d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	private static char[] tochar(String s) {
		char[] buffer = new char[s.length()];
		s.getChars(0, s.length(), buffer, 0);
		return buffer;
	}



	public static TextView createTextView(Activity activity, String text) {
		TextView tv = new TextView(activity);
		tv.setText(tochar(text), 0, text.length());		
		tv.setPadding(5, 5, 5, 5);
		// Selectable text is only offered from Honeycomb on, because setTextIsSelectable does not
		// exist on older API levels.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			tv.setTextIsSelectable(true);
		return tv;
	}

	public static TextView createTextViewLimited(Activity activity, String text) {
		TextView tv = createTextView(activity, text);
		// For example, a display 1200 pixels wide caps the view at 200 pixels.
		tv.setMaxWidth(activity.getWindowManager().getDefaultDisplay().getWidth()/6);
		return tv;
	}
	
	public static String NullWrapper(String s)
	{
		// Uses the same "-" placeholder that Table draws for null values.
		return (s == null ? "-" : s);
	}
	
	public static class OnClickDialogAction implements View.OnClickListener
	{
		int id;
		Activity activity;
		public OnClickDialogAction(Activity _a, int id) {
			this.id = id;
			activity = _a;
		}
		@Override
		public void onClick(View v) {
			// Opens whatever dialog the activity creates for the stored id.
			activity.showDialog(id);
		}
	}

}
