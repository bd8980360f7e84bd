/*
 * Base activity for screens made of panes, each driven by a Fragment bound to a view id. wireUI
 * runs InitUI on every fragment, then sets up navigation: an options menu and an optional spinner.
 * Both look up the parallel services and services_cl arrays and start the chosen service's
 * activity. updateData queues an UpdateDataTask for each visible fragment, which calls UpdateModel
 * and then, only if that succeeds, UpdateUI. onPause snapshots each fragment's view so
 * needRebuildOnRestore can tell whether the layout was replaced. Dialog creation is offered to the
 * superclass first and then to each fragment in list order.
 */
package com.calsabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calsabex.cfront.CFActivity;
import com.calsabex.ec2.EC2Activity;
import com.calsabex.r53.R53Activity;
import com.calsabex.rds.RDSActivity;
import com.calsabex.s3.S3Activity;
import com.calsabex.sns.SNSActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public abstract class AbstractPaneActivity extends AbstractActivity
{
	/**
	 * Checked toggle of the current pane; OnPaneSelectListener unchecks it, so it must be set
	 * before the first pane click.
	 */
	public ToggleButton lastButton;
	/**
	 * Views shown by the last pane selection, hidden again on the next one.
	 */
	public List<View> hideNext = new LinkedList<View>();
	/**
	 * Position of this screen's own service in services, restored into the spinner in
	 * onActivityResult.
	 */
	int serviceIndex = 0;
	/**
	 * Zero means this screen has no service spinner.
	 */
	int serviceSpinnerId = 0;
	protected List<Fragment> fragments = new LinkedList<Fragment>();
	protected List<View> panes = new LinkedList<View>();
	boolean needmenu = false;
	boolean needservicemenu = false;
	/**
	 * Parallel to services_cl: the name at index i starts the class at index i, so both arrays
	 * must keep the same order.
	 */
	String[] services = {"Amazon EC2","Amazon S3","Amazon SNS","Amazon RDS", "Amazon R53", "Amazon CF"};	
	Class[] services_cl = {EC2Activity.class,S3Activity.class, SNSActivity.class, RDSActivity.class, R53Activity.class, CFActivity.class};	
	/**
	 * Choosing this service again from the menu or spinner starts nothing.
	 */
	String myservice = null;
	
	/**
	 * The constructor looks the view up at once, so the activity's layout must already be set;
	 * IsActive dereferences it, so the id must resolve.
	 */
	public abstract class Fragment
	{
		private View v = null;
		protected Activity act = null;
		public int id = -1;
		public Fragment(Activity _a, int _id)
		{
			id = _id;
			v = _a.findViewById(id);
			act = _a;
		}

		public abstract void UpdateUI();
		public abstract void UpdateModel();
		public abstract void InitUI();
		public boolean IsActive()
		{
			return v.getVisibility()==View.VISIBLE;
		}
		/**
		 * Returning null lets the activity try the next fragment.
		 */
		public Dialog onCreateDialog(int id)
		{
			// default implementation
			return null;
		}
		public void onPrepareDialog(int id, Dialog d)
		{
			// default implementation
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Record each fragment's current view object, in list order, for comparison on restore.
		panes.clear();
		for(Fragment f: fragments)
			panes.add(f.v);
	}

	@Override
	protected boolean needRebuildOnRestore() {
		// Rebuild when there is no snapshot or the fragment count changed; otherwise any fragment
		// whose id now resolves to a different view object, as after a new content view, forces a
		// rebuild.
		if (panes.isEmpty()  || panes.size() != fragments.size())
			return true;
		for(int i = 0; i < panes.size(); ++i)
		{
			if(findViewById(fragments.get(i).id) != panes.get(i))
				return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		LinearLayout ll = null;
		// Without the navigation pane menu, the menu lists only the service names.
		if(!needmenu)
		{
			for(String s : services)
			{
				menu.add(s).setOnMenuItemClickListener(new MenuServiceSelector());
			}
			return true;
		}
		ll = (LinearLayout) findViewById(R.id.navigation_checks);
		SubMenu sub = menu.addSubMenu("Services");
		for(String s : services)
		{
			sub.add(s).setOnMenuItemClickListener(new MenuServiceSelector());
		}
		
		// Each visible Button in navigation_checks becomes a menu item with its text whose click
		// is forwarded to the button.
		for(int i = 0; i < ll.getChildCount(); ++i)
		{
			View v = ll.getChildAt(i);
			if(v.getVisibility()!=View.VISIBLE)
				continue;
			if(v instanceof Button)
				menu.add(((Button) v).getText()).setOnMenuItemClickListener(new MenuButtonMapper((Button) v));
		}
		return true;
	}

	class MenuButtonMapper implements MenuItem.OnMenuItemClickListener
	{
		Button b;

		public MenuButtonMapper(Button _b) {
			b = _b;
		}

		public boolean onMenuItemClick(MenuItem item) {
			return b.performClick();
		}
	}
	class MenuServiceSelector implements MenuItem.OnMenuItemClickListener
	{
		public boolean onMenuItemClick(MenuItem item) {
			String service = item.getTitle().toString();
			int serviceid = -1;
			// Finds the index by title, since menu items carry only the text.
			for(int i = 0; i < services.length; ++i)
			{
				if(services[i].equals(service))
				{
					serviceid = i;
				}
			}
			if(serviceid==-1)
				return false; // Can not really happen

			Class cl = services_cl[serviceid];
			if(cl !=null && !service.equals(myservice))
			{
				startActivityForResult(new Intent(AbstractPaneActivity.this, cl),0);
				return true;
			}
			return false;
		}
	}

	/**
	 * id is the spinner's view id, or 0 for none; serv is this screen's service name. The menu
	 * replaces the navigation pane only on a small screen where both navigation views exist.
	 */
	protected void wireUI(int id, String serv)
	{
		needmenu = true;
		if(isBigScreen())
			needmenu = false;

		View navigation_menu_v = findViewById(R.id.navigation_pane);
		View navigation_checks_v = findViewById(R.id.navigation_checks);

		if(navigation_menu_v == null || navigation_checks_v == null)
			needmenu = false;
		if(needmenu)
			navigation_menu_v.setVisibility(View.GONE);

		boolean vertical = isVertical();

		// InitUI runs once per fragment in list order; vertical layouts also get
		// matchActionsButtons, called with null when there are no fragments.
		for(Fragment f: fragments)
		{
			f.InitUI();
			if(vertical)
				matchActionsButtons(f.v);
		}
		if(fragments.size()==0 && vertical)
			matchActionsButtons(null);
	
		myservice = serv;
		
		serviceSpinnerId = id;
		if(id==0)
		{
			// no service spinner on this screen
			return;
		}
		Spinner serviceSpinner = (Spinner) findViewById(id);
 
		List<String> serviceNames = new ArrayList<String>();
		for(String s:services)
			serviceNames.add(s);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, serviceNames);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serviceSpinner.setAdapter(adapter);
		serviceSpinner.setClickable(true);

		// The selection is set before the listener is attached, and the listener ignores a
		// selection equal to myservice, so showing the screen launches nothing.
		for(int i = 0; i< services.length; ++i)
		{
			if(services[i].equals(serv))
			{
				serviceIndex = i;
				serviceSpinner.setSelection(i);

			}
		}
		serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		int _id = 0;
		{
			_id=id;
		}
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
		{
			Spinner s = ((Spinner) findViewById(_id));
			int serviceid = s.getSelectedItemPosition();
			// The position indexes services_cl because the adapter was built from services in the
			// same order.
			Class cl = services_cl[serviceid];
			String service = s.getSelectedItem().toString();
			if(cl !=null && !service.equals(myservice))
			{
				startActivityForResult(new Intent(AbstractPaneActivity.this, cl),0);
			}
		}
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	});
	
	}
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		if(id==R.layout.confirm && unconfirmedDescr!=null)
		{
				AlertDialog alert = (AlertDialog) dialog;
			alert.setTitle("Are you sure you want to "+unconfirmedDescr+"?");
		}
		for(Fragment f: fragments)
		{
			f.onPrepareDialog(id, dialog);
		}
	}
	protected Dialog onCreateDialog(int id) 
	{
		// The first non-null dialog wins: superclass, then fragments in list order.
		Dialog dialog = super.onCreateDialog(id);
		if(dialog!=null)
			return dialog;

		for(Fragment f: fragments)
		{
			dialog = f.onCreateDialog(id);
			if(dialog!=null)
				return dialog;
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// After returning from another service, put the spinner back on this screen's own service.
		if(serviceSpinnerId!=0 && findViewById(serviceSpinnerId)!=null)
			((Spinner) findViewById(serviceSpinnerId)).setSelection(serviceIndex);
	}

	@Override
	protected void updateData() {
		for(Fragment f:fragments)
		{
			// Only visible panes are refreshed, each by its own task; a rejected task is reported
			// and the rest are still tried.
			if(!f.IsActive())
				continue; // skip this
			try{
			new UpdateDataTask().execute(f);
			} catch(RejectedExecutionException re)
			{
				Toast.makeText(this, "Unable to update data. "+re.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	@Override
	protected void updateUI() {
	}

	/**
	 * doInBackground only records the fragment. UpdateModel and UpdateUI both run in onPostExecute
	 * on the main thread.
	 */
	class UpdateDataTask extends AsyncTask<Fragment, Fragment, Fragment>
	{
		Exception ex = null;
    	Fragment f = null;
		@Override
		protected Fragment doInBackground(Fragment... arg0) {

			f = arg0[0];
			return null;
		}

		protected void onPostExecute(final Fragment f) 
		{

			try {
				// Uses the field set by doInBackground, not the parameter.
				this.f.UpdateModel();
			} catch(Exception e) {
				ex = e;
			}
			
			if (ex != null) {
				Toast.makeText(AbstractPaneActivity.this, "Unable to update data. "+ex.getMessage(), Toast.LENGTH_LONG).show();
				ex = null;
			} else
			{
				try{
					this.f.UpdateUI();
				} catch(Exception e)
				{
					Toast.makeText(AbstractPaneActivity.this, "Unable to update data. "+e.getMessage(), Toast.LENGTH_LONG).show();
				}
				// The progress dialog is dismissed only when UpdateModel succeeded.
				if(mUpdateResults.d != null)
					mUpdateResults.d.dismiss();
			}
		}
	}
	
	public class OnPaneSelectListener implements View.OnClickListener
	{
		ToggleButton tb;
		int id;

		public OnPaneSelectListener(ToggleButton _tb, int _id) {
			tb = _tb;
			id = _id;
		}

		public void onClick(View v) 
		{
			// Hide the previous pane, move the check to this button, show pane id, remember it for
			// the next switch, then refresh.
			for(View _v : hideNext)
			{
				_v.setVisibility(View.GONE);
			}
			hideNext.clear();
			lastButton.setChecked(false);
			lastButton = tb;
			lastButton.setChecked(true);
			View view = findViewById(id);
			view.setVisibility(View.VISIBLE); 
			hideNext.add(view);
			updateDataInstances();
		}
	};

}
