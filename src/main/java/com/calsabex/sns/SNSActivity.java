/*
 * Hosts the Amazon SNS screen as two panes, subscriptions and topics, each built by a fragment
 * that shares this activity's state. On resume the SNS client is pointed at the chosen region;
 * when a rebuild is needed, the fragments are added, the buttons wired and the data reloaded.
 * Deletes of several rows go through onOkTableAction: a confirm dialog built here runs the pending
 * action, which calls elAction for each checked row and then refreshes.
 */
package com.calsabex.sns;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

public class SNSActivity extends AbstractPaneActivity {
	
	/**
	 * Created in TopicsFragment's constructor and read by onOkTableAction here to decide which
	 * rows are checked.
	 */
	Table topicsTable;

	@Override
	public void onResume()
	{
    	super.onResume();
    	// Example: region name us-west-2 gives endpoint sns.us-west-2.amazonaws.com; when the name
    	// is null the client keeps its current endpoint.
    	if ( Util.globalregionname != null ) 
     		AWSAndroidDemo.clientManager.sns().setEndpoint("sns." + Util.globalregionname + ".amazonaws.com");
    	
    	// The subscriptions fragment is added before the topics fragment, and buttons are wired
    	// before the first data load.
    	if ( needRebuildOnRestore() == true ) {
        	this.fragments.add(new SubsFragment(this));
        	this.fragments.add(new TopicsFragment(this));
        	
        	this.wireButtons();
        	this.updateDataInstances();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState, R.layout.sns_activity);
	}

	@Override
	public void wireButtons()
	{
        this.wireUI(R.id.sns_service_spinner, "Amazon SNS");        
		
		Button reloadButton = (Button) findViewById(R.id.sns_reload_button);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateDataInstances();
			}
		});    
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = super.onCreateDialog(id);
		// A dialog is built here only when the superclass returned none for this id.
		if ( dialog == null ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SNSActivity.this);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
			
			// Inflate the layout into a view and configure it!
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			switch ( id )
			{
			case R.layout.confirm:
				final View layout = inflater.inflate(id, null);
				builder.setView(layout);
				// The title text is fixed when the dialog is built, and unconfirmedDescr is
				// cleared right after.
				builder.setTitle("Are you sure you want to " + unconfirmedDescr + "?");
				unconfirmedDescr = null;
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						unconfirmed.Action();
						unconfirmed = null;
			        }
				});
				
				// This Cancel button replaces the one set above, and it also drops the pending
				// action.
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
						unconfirmed = null;
						dialog.dismiss();
			        }
				});
				dialog = builder.create();
				break;
			}
		}		
		return dialog;
	}
	
	abstract class onOkTableAction implements Util.onOkAction {		
		AmazonSNSClient client = null;
		int id = 0;
		String errorDescription = null;
		
		onOkTableAction(int _id) {
			id = _id;
		}
		
		abstract void elAction(TableRow tr);
		
		public void Action() {
			client = AWSAndroidDemo.clientManager.sns();
			TableLayout tab = (TableLayout) SNSActivity.this.findViewById(id);
			// Scanning starts at child 1, so the layout's first child is never acted on. A failing
			// row shows a toast with the exception message, and the loop goes on to the next row.
			for ( int i = 1; i < tab.getChildCount(); i++ ) {
				TableRow tr = (TableRow) tab.getChildAt(i);
				
				if ( topicsTable.isChecked(tr) == true )
					try {
						elAction(tr);
					} catch ( Exception e ) {
						if ( errorDescription != null )
							Toast.makeText(SNSActivity.this, 
		   				                   errorDescription + ": " + e.getMessage(), 
						   				   Toast.LENGTH_LONG).show();
					}
			}
			
			updateDataInstances();
		}
	}	
}
