/*
 * Fills and drives the subscriptions pane of SNSActivity. The constructor hooks up the pane's
 * toggle button and makes the table. UpdateModel pulls every page of subscriptions from SNS into
 * that table, UpdateUI ties the delete button to the table's checkboxes, and InitUI wires create
 * and delete. Creating goes through a dialog that sends a subscribe request; deleting runs through
 * the activity's confirm dialog and onOkTableAction, unsubscribing each checked row.
 */
package com.calsabex.sns;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.ListSubscriptionsRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.Subscription;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.ArrayList;
import java.util.List;

class SubsFragment extends AbstractPaneActivity.Fragment {

	private Table subsTable;
	private final SNSActivity act;
	
	public SubsFragment(final SNSActivity _act)
	{
		_act.super(_act, R.id.sns_subs_pane);
		act = _act;
		ToggleButton subsButton = (ToggleButton) act.findViewById(R.id.sns_subscriptions_button);
		// Only this fragment sets lastButton and registers its pane in hideNext; TopicsFragment
		// does neither.
		act.lastButton = subsButton;
		act.hideNext.add(act.findViewById(R.id.sns_subs_pane));
		
		subsButton.setOnClickListener(act.new OnPaneSelectListener(subsButton, R.id.sns_subs_pane));
		
	    subsTable = new Table(act, R.id.subsTableLayout);	
	}
	
	@Override
	public void UpdateModel()
	{
		AmazonSNSClient client = AWSAndroidDemo.clientManager.sns();
		// Populate with subscription data from this account
		ListSubscriptionsResult res = client.listSubscriptions();
		// lst is the first page's own list, and later pages are appended to it. Example: two next
		// tokens mean three listSubscriptions calls in total.
		List<Subscription> lst = res.getSubscriptions();
		// The subscriptions come a page at a time: each next token asks for the next page.
		while ( res.getNextToken() != null )
			lst.addAll((res = client.listSubscriptions(new ListSubscriptionsRequest(res.getNextToken()))).getSubscriptions());
		// Row values go in this order: topic ARN, protocol, endpoint, subscription ARN. The delete
		// action reads column 4.
		for ( Subscription s : lst ) {
			String arn = s.getTopicArn();
			String prot = s.getProtocol();
			String end = s.getEndpoint();
			String sid = s.getSubscriptionArn();
			subsTable.AddRow(arn, prot, end, sid);
		}
	}	
	
	@Override
	public void InitUI()
	{
		// Add on-click listeners to the button bar
		act.findViewById(R.id.sns_sub_create_button)
		   .setOnClickListener(new Util.OnClickDialogAction(act, R.layout.sns_sub_create));
		
		act.findViewById(R.id.sns_sub_delete_button)
		   .setOnClickListener(act.new OnClickConfirmAction("delete subscriptions", act.new onOkTableAction(R.id.subsTableLayout) {
				void elAction(TableRow tr) {
					errorDescription = "Error deleting subscriptions";
           					
           			// Column 4 lines up with the fourth value UpdateModel passes to AddRow, which
           			// is the subscription ARN that UnsubscribeRequest needs. client is set by
           			// Action before this runs.
           			client.unsubscribe(new UnsubscribeRequest(subsTable.getChecked(tr, 4)));
				}
			})
		);
	}

	@Override
    public Dialog onCreateDialog(int id)
    {
		Dialog dialog = null;
		
    	// Returns null for any other id.
    	if ( id == R.layout.sns_sub_create ) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(act);
        	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();					
        		}
			});
        	
			// Inflate the layout into a view and configure it!
			LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(id, null);
			builder.setView(layout);
			
			final Spinner prot = (Spinner) layout.findViewById(R.id.protocol);
			
			List<String> protocols = new ArrayList<String>();
			// Each label is sent to SNS as the protocol exactly as written, for example
			// EMail-JSON.
			for ( final String s : new String[] {"HTTPS", "HTTP", "EMail", "EMail-JSON", "SMS", "SQS"} )
				protocols.add(s);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, R.layout.spinner_item, protocols);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
			prot.setAdapter(adapter);
			
			// Configure Ok/Cancel
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AmazonSNSClient client = AWSAndroidDemo.clientManager.sns();
					EditText top = (EditText) layout.findViewById(R.id.topic);
					EditText end = (EditText) layout.findViewById(R.id.endpoint);
					Spinner prot = (Spinner) layout.findViewById(R.id.protocol);
					
					// Create the subscription
					try {
						// The request takes topic ARN, protocol and endpoint in that order, read
						// from the dialog's fields when Ok is pressed. On success the activity
						// reloads; any exception becomes a long toast with its message.
						client.subscribe(new SubscribeRequest(top.getEditableText().toString(), 
						                                      prot.getSelectedItem().toString(),
						                                      end.getEditableText().toString()));
						act.updateDataInstances();
						dialog.dismiss();
					} catch (Exception e) {
						Toast.makeText(act, 
			  		               "Error creating subscription " + e.getMessage(), 
					  		       Toast.LENGTH_LONG).show();
					}
					
				}
			});
			
			// Create and return the dialog
			dialog = builder.create();
    	}
    	
    	return dialog;
    }
	
	@Override
	public void UpdateUI()
	{
		Table.CheckBoxListener tc = new Table.CheckBoxListener();
		// The delete button goes into the listener's enableOnOne list. initState runs before the
		// listener is attached and the table redraws.
		tc.enableOnOne.add(act.findViewById(R.id.sns_sub_delete_button));
			
		// Init all components
		tc.initState();
		subsTable.tcheck = tc;
		subsTable.UpdateUI();
	}
}
