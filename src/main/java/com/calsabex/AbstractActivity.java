/*
 * Gives subclasses a layout that is re-applied on each resume and, on small portrait screens, an
 * action row cut down to two buttons plus a "..." button listing the rest. A data refresh runs
 * through UpdateCallback, which calls updateDataInstances; its task calls the subclass's
 * updateData and then updateUI on the UI thread, reports failures in toasts and closes the wait
 * dialog. OnClickConfirmAction stores a pending action and its description in the unconfirmed
 * fields before showing the confirm dialog.
 */
package com.calsabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

abstract public class AbstractActivity extends Activity {
    /**
     * Hold the action and description from the last OnClickConfirmAction click.
     */
    public Util.onOkAction unconfirmed = null;
    public String unconfirmedDescr = null;
    protected int layoutId = -1; 
	protected String WaitMessage = null;
	
    public void onResume() {
    	super.onResume();
    	Util.maximize(this);
    	// layoutId stays -1 unless onCreate(Bundle, int) ran. Each resume resets the content view, so
    	// subclasses must look up their views again.
    	if(layoutId != -1 && needRebuildOnRestore())
    	{
    	  setContentView(layoutId);
    	  if(!(this instanceof AbstractPaneActivity))
    	  {
    	      if(isVertical())
   	  	  	  matchActionsButtons(null);
    	  }
    	}
    }
    
    /**
     * Computes the diagonal in inches from pixels over dpi; e.g. 1080x1920 pixels at 420 dpi gives
     * about 2.57 by 4.57 inches, a 5.24-inch diagonal, so a portrait screen of that size counts as
     * vertical.
     */
    public boolean isVertical()
    {
    	Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
	
		double h = display.getHeight() / outMetrics.ydpi;
		double w = display.getWidth() / outMetrics.xdpi;
		double screensize = Math.sqrt(h*h+w*w);
		return (display.getHeight() > display.getWidth()) && screensize < 6.0;
    }
    
    /**
     * Uses the same diagonal measure; 6 inches or more counts as big, the complement of the size
     * test in isVertical.
     */
    public boolean isBigScreen()
    {
    	Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
	
		double h = display.getHeight() / outMetrics.ydpi;
		double w = display.getWidth() / outMetrics.xdpi;
		double screensize = Math.sqrt(h*h+w*w);
		
		return screensize >= 6.0;
    }
    
    /**
     * Subclasses return false to keep their current view tree across resumes.
     */
    protected boolean needRebuildOnRestore()
    {
    	return true;
    }
    public void onCreate(Bundle savedInstanceState, int id) {
        super.onCreate(savedInstanceState);
        layoutId = id;
    }
    
    protected Handler mHandler = new Handler();

    abstract protected void wireButtons();   
    abstract protected void updateUI();   
    abstract protected void updateData(); 
    
    /**
     * Looks for the actions row in v, or in the activity when v is null, and only changes rows
     * with more than two children.
     */
    protected void matchActionsButtons(View v)
    {
    	LinearLayout actions = null;
    	if(v != null)
    	  actions = (LinearLayout)v.findViewById(R.id.actions);
        else
          actions = (LinearLayout)findViewById(R.id.actions);
        if(actions != null && actions.getChildCount() > 2)
        {
        	// A trailing "..." button means the row was already cut down, so no second overflow
        	// button is added.
        	if("...".equals(((Button)actions.getChildAt(actions.getChildCount() - 1)).getText().toString()))
        		return;
        	final ArrayList<Button> buttons = new ArrayList<Button>();
        	int i = 0;
        	// Collects every child not already GONE and hides each one after the first two; e.g.
        	// with five visible buttons A to E, A and B stay while C, D and E become GONE.
        	while(i < actions.getChildCount())
        	{
        		if(actions.getChildAt(i).getVisibility() != View.GONE)
        		{
        		  buttons.add((Button)actions.getChildAt(i));
        		}
        		if(buttons.size() <= 2)
        			i++;
        		else
        		{
        			actions.getChildAt(i).setVisibility(View.GONE);
        			i++;
        		}
        	}
        	
        	Button more = new Button(actions.getContext());
        	more.setText("...");
        	actions.addView(more);
        	more.setOnClickListener(new View.OnClickListener() {
                // Lists only collected buttons that are enabled and not visible, so the two kept
                // buttons never appear; picking an item performs that button's click.
                public void onClick(View v) { 
                	int cnt = 0;
                	for(int i = 0; i < buttons.size(); i++)
                	{
                		if(buttons.get(i).isEnabled() && buttons.get(i).getVisibility() != View.VISIBLE)
                		cnt++;
                	}
                	if(cnt != 0)
                	{
                	   CharSequence[] items = new CharSequence[cnt];
                	   final Button[] enabledButtons = new Button[cnt];
                	   cnt = 0;
                	   for(int i = 0; i < buttons.size(); i++)
                   	   {
                		   if(buttons.get(i).isEnabled() && buttons.get(i).getVisibility() != View.VISIBLE)
                		   {
                			   items[cnt] = buttons.get(i).getText();
                			   enabledButtons[cnt] = buttons.get(i);
                			   cnt++;
                		   }
                	   }
                	   
                	   AlertDialog.Builder builder = new AlertDialog.Builder(AbstractActivity.this);
                	   builder.setItems(items, new DialogInterface.OnClickListener() {
                		     public void onClick(DialogInterface dialog, int which) {
                		    	 enabledButtons[which].performClick();
                		     }
                		});
                	   AlertDialog alert = builder.create();
                	   alert.show();
                	}
                }
        	});
        }
    }

    /**
     * Moves updateData and then updateUI onto the UI thread via onPostExecute; updateUI runs only
     * when updateData succeeded.
     */
    class UpdateDataTask extends AsyncTask<Object, Object, Object> {
    	
        Exception ex = null; 

        @Override
        protected Object doInBackground(Object... param)
        { 
           
           // No background work is done; everything happens in onPostExecute.
           return null;
        } 

        @Override
        protected void onPostExecute(Object result) {
        	try
            {
              AbstractActivity.this.updateData();  
            }
            catch(Exception e)
            {
               ex = e;
            }
        	
        	if(ex != null)
        	{
        		Toast.makeText(AbstractActivity.this, "Unable to update data. " + ex.getMessage(), Toast.LENGTH_LONG).show();
    		    ex = null;
        	}
        	else
        	{
        		try
        		{
        		   AbstractActivity.this.updateUI();
        		}
        		catch(Exception e)
        		{
        		  Toast.makeText(AbstractActivity.this, "Unable to update data. " + e.getMessage(), Toast.LENGTH_LONG).show();
        		}
        		// The wait dialog is dismissed here only on success; UpdateCallback.run also
        		// dismisses it right after starting the task.
        		if(AbstractActivity.this.mUpdateResults.d != null)
        		  AbstractActivity.this.mUpdateResults.d.dismiss();
        	}
        }
    } 

    /**
     * AsyncTask.execute throws RejectedExecutionException when its executor refuses the task; that
     * becomes a toast.
     */
    public void updateDataInstances()
    {
        try
        {
          new UpdateDataTask().execute(this);
        }
        catch (RejectedExecutionException e)
        {
          Toast.makeText(this, "Unable to update data. " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Starts the refresh, then at once dismisses d and shows message if one is set; the task
     * finishes later in onPostExecute.
     */
    public class UpdateCallback implements Runnable 
    { 
        public Dialog d = null;
        public String message = null;
        
        public void run() 
        { 
            AbstractActivity.this.updateDataInstances();
            if(d != null)
              d.dismiss();
            if(message != null)
            	Toast.makeText(AbstractActivity.this, message, Toast.LENGTH_LONG).show();
        } 
    } 
    
    public class OnClickConfirmAction implements View.OnClickListener {
    	Util.onOkAction unconfirmed_l = null;
    	String unconfirmedDescr_l;
    	
        public OnClickConfirmAction(String _unconfirmedDescr, Util.onOkAction _unconfirmed) {
        	unconfirmed_l = _unconfirmed;
        	unconfirmedDescr_l = _unconfirmedDescr;
        }
        /**
         * Copies this button's action and description into the activity fields and then shows the
         * dialog for R.layout.confirm.
         */
        public void onClick(View v) {
        	unconfirmedDescr = unconfirmedDescr_l;
        	unconfirmed = unconfirmed_l;
        	
            showDialog(R.layout.confirm);
        }
    }
    
    protected UpdateCallback mUpdateResults = new UpdateCallback();
    
    /**
     * Builds only the wait dialog and stores it in mUpdateResults.d so that both the callback and
     * the refresh task can dismiss it; any other id gets null.
     */
    protected Dialog onCreateDialog( int id )
    {
    	Dialog dialog = null;
    	if(R.layout.wait == id)
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	final View layout  = inflater.inflate(id,null);
        	builder.setView(layout);
        	builder.setCancelable(false);
        	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        		}
        	});
        	mUpdateResults.d = builder.create();
        	dialog = mUpdateResults.d;
    	}
    	
    	return dialog;
    }
}
