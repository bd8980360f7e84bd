/*
 * Shows and edits the subscriptions of one SNS topic, whose ARN arrives as the "arn" intent extra.
 * Each resume reads that ARN, wires the create and delete buttons, makes a fresh table and
 * reloads; updateData fetches every page of the topic's subscriptions. Creating goes through a
 * dialog that subscribes an endpoint to this topic. Deleting goes through a confirm dialog whose
 * Ok runs the pending onOkTableAction, which unsubscribes each checked row and reloads.
 * onPrepareDialog keeps the confirm title current, since onCreateDialog builds each dialog only
 * once.
 */
package com.calsabex.sns;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.Subscription;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.ArrayList;
import java.util.List;

public class TopicActivity extends AbstractActivity {

	private Table subsTable;
	
	/**
	 * Set from the intent on each onResume; used by updateData and by the subscribe request.
	 */
	String topicArn = null;
	
	@Override
	public void onResume()
	{    	
		super.onResume();
    	TextView caption = (TextView) findViewById(R.id.SgroupEditCaption);
    	// TopicsFragment puts the checked topic's ARN under this key before starting this
    	// activity.
    	topicArn = this.getIntent().getStringExtra("arn");
    	
    	caption.setText("Topic " + topicArn + " subscriptions");
    	
		wireButtons();

	    // Initialize the subscriptions table
	    subsTable = new Table(this, R.id.subsTableLayout);	
		
		updateDataInstances();		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState, R.layout.sns_topic_edit);
	}
	
	@Override
	protected void wireButtons()
	{	
		// Setup on-click listeners to the table buttons
		
		findViewById(R.id.sns_sub_create_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(R.layout.sns_sub_create);
			}
		});
		
		// Once the delete is confirmed, each checked row goes through elAction.
		findViewById(R.id.sns_sub_delete_button).setOnClickListener(new OnClickConfirmAction("delete subscriptions", 
		                                                                  new onOkTableAction(R.id.subsTableLayout) {
			void elAction(TableRow tr) {
				errorDescription = "Error deleting subscriptions";				
				// Column 1 holds the subscription ARN, the first value updateData passes to
				// AddRow.
				client.unsubscribe(new UnsubscribeRequest(subsTable.getChecked(tr, 1)));
			}
		}));
	}

	@Override
	protected void updateData() 
	{
		AmazonSNSClient client = AWSAndroidDemo.clientManager.sns();

		///////////////////////////////////////////////////////////////////////
		// Populate the subscriptions table.
		///////////////////////////////////////////////////////////////////////
		ListSubscriptionsByTopicResult res = client.listSubscriptionsByTopic(new ListSubscriptionsByTopicRequest(topicArn));
		// As in the subscriptions pane, later pages are appended to the first page's list. Each
		// follow-up request repeats topicArn along with the token.
		List<Subscription> lst = res.getSubscriptions();
		// The subscriptions come a page at a time: each next token asks for the next page.
		while ( res.getNextToken() != null )
			lst.addAll((res = client.listSubscriptionsByTopic(new ListSubscriptionsByTopicRequest(topicArn, res.getNextToken()))).getSubscriptions());
		for ( Subscription s : lst ) {
			String sid = s.getSubscriptionArn();
			String prot = s.getProtocol();
			String end = s.getEndpoint();
			String owner = s.getOwner();
			// Unlike the subscriptions pane, the subscription ARN comes first here and the owner
			// last.
			subsTable.AddRow(sid, prot, end, owner);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch ( id )
		{
		case R.layout.confirm:
			// Managed dialogs are created once per id and then reused, so the title is reset here
			// each time. onCreateDialog clears unconfirmedDescr, so null means no new description
			// has been set.
			if ( unconfirmedDescr != null )
				((AlertDialog) dialog).setTitle("Are you sure you want to " + unconfirmedDescr + "?");
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch ( id )
		{
		case R.layout.confirm:
		{
			// Inflate the layout into a view and configure it!
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(id, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);			
	        builder.setView(layout);
	        // Sets the title for the first showing; later showings get theirs from
	        // onPrepareDialog.
	        builder.setTitle("Are you sure you want to " + unconfirmedDescr + "?");
	        unconfirmedDescr = null;
			
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					unconfirmed.Action();
					unconfirmed = null;
		        }
			});
			
			// Cancel also clears the pending action, so either button leaves none behind.
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
					unconfirmed = null;
					dialog.dismiss();
		        }
			});
			dialog = builder.create();
			break;
		}
			
		case R.layout.sns_sub_create:
		{
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(id, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			
			final Spinner prot = (Spinner) layout.findViewById(R.id.protocol);
			// tableRow1 is hidden. The Ok handler takes the topic from topicArn and reads only the
			// protocol and endpoint fields.
			layout.findViewById(R.id.tableRow1).setVisibility(View.GONE);
			
			List<String> protocols = new ArrayList<String>();
			for ( final String s : new String[] {"HTTPS", "HTTP", "EMail", "EMail-JSON", "SMS", "SQS"} )
				protocols.add(s);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, protocols);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
			prot.setAdapter(adapter);
		
			// Configure Ok/Cancel
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AmazonSNSClient client = AWSAndroidDemo.clientManager.sns();
					EditText end = (EditText) layout.findViewById(R.id.endpoint);
					Spinner prot = (Spinner) layout.findViewById(R.id.protocol);
					
					// Create the subscription
					try {
						// On success the list reloads; an exception shows a long toast with its
						// message.
						client.subscribe(new SubscribeRequest(topicArn, 
						                                      prot.getSelectedItem().toString(),
						                                      end.getEditableText().toString()));
						updateDataInstances();
						dialog.dismiss();
					} catch (Exception e) {
						Toast.makeText(TopicActivity.this, 
			  		               "Error creating subscription " + e.getMessage(), 
					  		       Toast.LENGTH_LONG).show();
					}
				}
			});		
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			// Create and return the dialog
			dialog = builder.create();
			break;
		}
		}
		
		return dialog;
	}
	
	@Override
	protected void updateUI()
	{
		Table.CheckBoxListener tc = new Table.CheckBoxListener();
		// The delete button goes into the listener's enableOnOne list. initState runs before the
		// table takes the listener and redraws.
		tc.enableOnOne.add(findViewById(R.id.sns_sub_delete_button));
			
		// Init all components
		tc.initState();
		subsTable.tcheck = tc;
		subsTable.UpdateUI();
	}	
	
	abstract class onOkTableAction implements Util.onOkAction {		
		AmazonSNSClient client = null;
		/**
		 * This id is the table layout to scan.
		 */
		int id = 0;
		String errorDescription = null;
		
		onOkTableAction(int _id) {
			id = _id;
		}
		
		abstract void elAction(TableRow tr);
		
		public void Action() {
			// The client is fetched on each run, so elAction always uses the current one.
			client = AWSAndroidDemo.clientManager.sns();
			TableLayout tab = (TableLayout) TopicActivity.this.findViewById(id);
			
			// Starts at child 1 and leaves the first child alone. A failing row shows
			// errorDescription by itself, without the exception text, and scanning goes on. The
			// reload runs after all rows are done.
			for ( int i = 1; i < tab.getChildCount(); i++ ) {
				TableRow tr = (TableRow) tab.getChildAt(i);
				
				if ( subsTable.isChecked(tr) == true )
					try {
						elAction(tr);
					} catch ( Exception e ) {
						if ( errorDescription != null )
							Toast.makeText(TopicActivity.this, errorDescription, Toast.LENGTH_LONG).show();
					}
			}
			
			updateDataInstances();
		}
	}	
}
