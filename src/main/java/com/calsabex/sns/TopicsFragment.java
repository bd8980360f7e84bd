/*
 * Fills and drives the topics pane of SNSActivity, and owns the activity's topicsTable, which it
 * creates and fills. UpdateModel lists the topics and fetches each one's owner and display name.
 * UpdateUI ties five buttons to the table's checkboxes. InitUI wires creating and publishing
 * through dialogs built in onCreateDialog, deleting through the activity's confirm flow, and
 * opening TopicActivity for the checked topic's ARN.
 */
package com.calsabex.sns;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.DeleteTopicRequest;
import com.amazonaws.services.sns.model.GetTopicAttributesRequest;
import com.amazonaws.services.sns.model.GetTopicAttributesResult;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.SetTopicAttributesRequest;
import com.amazonaws.services.sns.model.Topic;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.List;

class TopicsFragment extends AbstractPaneActivity.Fragment {

	private final SNSActivity act;
	public TopicsFragment(SNSActivity _act)
	{
		_act.super(_act, R.id.sns_topics_pane);
		act = _act;
		ToggleButton topicsButton = (ToggleButton) act.findViewById(R.id.sns_topics_button);
		topicsButton.setOnClickListener(act.new OnPaneSelectListener(topicsButton, R.id.sns_topics_pane));
		
		// Initialize the topics table
		act.topicsTable = new Table(act, R.id.topicsTableLayout);
	}
	
	@Override
	public void UpdateModel()
	{
		AmazonSNSClient client = AWSAndroidDemo.clientManager.sns();
		
		// Populate with topics data for this account
		List<Topic> lst = client.listTopics().getTopics();			
		for ( Topic t : lst ) {
			String arn = t.getTopicArn();
			
			GetTopicAttributesResult res = client.getTopicAttributes(new GetTopicAttributesRequest(arn));
			// Owner and DisplayName are read from the attributes map; a missing key gives null.
			String owner = res.getAttributes().get("Owner");
			String displayName = res.getAttributes().get("DisplayName");
			
			// Columns are topic ARN, owner and display name, so getChecked with 1 yields the ARN
			// used below.
			act.topicsTable.AddRow(arn, owner, displayName);
		}
	}
	
	@Override
	public void InitUI()
	{		
		///////////////////////////////////////////////////////////////////////
		// Setup on-click listeners for the topics table buttons
		///////////////////////////////////////////////////////////////////////		
		act.findViewById(R.id.sns_topic_create_button)
		.setOnClickListener(new Util.OnClickDialogAction(act, R.layout.sns_topic_create));			
		act.findViewById(R.id.sns_topic_publish_button)
        .setOnClickListener(new Util.OnClickDialogAction(act, R.layout.sns_topic_publish));
		act.findViewById(R.id.sns_topic_delete_button)
		.setOnClickListener(act.new OnClickConfirmAction("delete topics", act.new onOkTableAction(R.id.topicsTableLayout) {
			void elAction(TableRow tr) {
				errorDescription = "Error deleting topic";
				// Deletes by the ARN in column 1 of the checked row; client is set by Action
				// before this runs.
				client.deleteTopic(new DeleteTopicRequest(act.topicsTable.getChecked(tr, 1)));
			}
		}));
		act.findViewById(R.id.sns_topic_subs_button)
	       .setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   Intent intent = new Intent(act, TopicActivity.class);
	    		   // Passes column 1 of the checked row, the topic ARN, under the key that
	    		   // TopicActivity reads.
	    		   intent.putExtra("arn", act.topicsTable.getChecked(1));	    		   
	    		   act.startActivity(intent);
	    	   }
	       });
	}

	@Override
    public Dialog onCreateDialog(int id)
    {
		Dialog dialog = null;
		
    	// The Cancel button is set up for every id, but only the two handled ids lead to a dialog;
    	// any other id returns null.
    	AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();					
        	}
		});
        
    	// Inflate the layout into a view and configure it!
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if ( id == R.layout.sns_topic_create ) {
			final View layout = inflater.inflate(id, null);
			builder.setView(layout);
			
			// Configure Ok/Cancel
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
					AmazonSNSClient client = AWSAndroidDemo.clientManager.sns();
					EditText topic = (EditText) layout.findViewById(R.id.topic);
					EditText display = (EditText) layout.findViewById(R.id.display);
	        		
					try {
						// The topic is created first because the display name is set on the ARN
						// that creation returns. If setting the name fails, the topic stays and
						// the toast reports the error.
						String arn = client.createTopic(new CreateTopicRequest(topic.getEditableText().toString())).getTopicArn();
						client.setTopicAttributes(new SetTopicAttributesRequest(arn, "DisplayName", 
						                                                             display.getEditableText().toString()));
						// On success the topics list reloads; on failure a long toast carries the
						// exception message.
						act.updateDataInstances();
						dialog.dismiss();
					} catch (Exception e) {
						Toast.makeText(act, 
			  		               "Error creating topic. " + e.getMessage(), 
					  		       Toast.LENGTH_LONG).show();
					}
	        	}
			});

			dialog = builder.create();				
		} else if ( id == R.layout.sns_topic_publish ) {
			final View layout = inflater.inflate(id, null);
			builder.setView(layout);
			
			// Configure Ok/Cancel
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
					AmazonSNSClient client = AWSAndroidDemo.clientManager.sns();
					EditText subj = (EditText) layout.findViewById(R.id.subject);
					EditText message = (EditText) layout.findViewById(R.id.message);
	        		// The topic ARN is read when Ok is pressed, from column 1 of the checked row.
	        		String topicArn = act.topicsTable.getChecked(1);
	        		
					try {
						// PublishRequest takes ARN, message and subject in that order. No reload
						// follows, since publishing leaves the topics table unchanged.
						client.publish(new PublishRequest(topicArn,
														  message.getEditableText().toString(), 
														  subj.getEditableText().toString()));
						dialog.dismiss();
					} catch (Exception e) {
						Toast.makeText(act, 
			  		               "Error publishing message. " + e.getMessage(), 
					  		       Toast.LENGTH_LONG).show();
					}
	        	}
			});

			dialog = builder.create();	
		}		
    	
    	return dialog;
    }
	
	@Override
	public void UpdateUI()
	{
		Table.CheckBoxListener tc = new Table.CheckBoxListener();
		// The delete, publish, pol, dpol and subscriptions buttons all go into enableOnOne.
		// initState runs before the table takes the listener.
		tc.enableOnOne.add(act.findViewById(R.id.sns_topic_delete_button));
		tc.enableOnOne.add(act.findViewById(R.id.sns_topic_publish_button));
		tc.enableOnOne.add(act.findViewById(R.id.sns_topic_pol_button));
		tc.enableOnOne.add(act.findViewById(R.id.sns_topic_dpol_button));
		tc.enableOnOne.add(act.findViewById(R.id.sns_topic_subs_button));
			
		// Init all components
		tc.initState();
		act.topicsTable.tcheck = tc;
		act.topicsTable.UpdateUI();
	}

}
