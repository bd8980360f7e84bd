/*
 * Lists, adds, edits and deletes the tags of one EC2 resource whose id arrives as the "id" intent
 * extra. onResume reads that id, wires the three buttons and builds the table, then calls
 * updateDataInstances; updateData fills the rows from a describeTags call filtered on the id, and
 * updateUI ties the button states to the row checkboxes. Create and edit share one dialog and are
 * told apart by the toedit field. Delete goes through the confirm dialog, which runs the action
 * stored in the inherited unconfirmed field when Ok is pressed.
 */
package com.calsabex.ec2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DeleteTagsRequest;
import com.amazonaws.services.ec2.model.DescribeTagsRequest;
import com.amazonaws.services.ec2.model.DescribeTagsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TagDescription;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.List;

public class TagsActivity extends AbstractActivity {
	
	/**
	 * Built anew on each onResume, after wireButtons, so the click handlers read whichever table
	 * is current at the moment they run.
	 */
	private Table tagsTable;
	/**
	 * Resource whose tags are shown, and the resource of every create and delete request. The
	 * dialog callbacks take a parameter also named id that hides this field, which is why the Ok
	 * handler writes TagsActivity.this.id.
	 */
	String id = null;
	/**
	 * Tag being edited, or null when the tag dialog should create a new tag.
	 */
	Tag toedit = null;
	
	@Override
	public void onResume() {
		super.onResume();
		TextView caption = (TextView) findViewById(R.id.SgroupEditCaption);
		id = getIntent().getStringExtra("id");
		caption.setText("Tags for " + id);
		this.wireButtons();
		tagsTable = new Table(this, R.id.tagsTableLayout);
		updateDataInstances();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.ec2_tags_edit);
	}
	
	@Override
	protected void wireButtons() {
		Button ec2_tag_create_button = (Button) findViewById(R.id.ec2_tag_create_button);
        ec2_tag_create_button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// A create never replaces the tag of an edit that was left without success.
        		toedit = null;
        		showDialog(R.layout.ec2_tag_create);
        	}
        });        
        Button ec2_tag_edit_button = (Button) findViewById(R.id.ec2_tag_edit_button);
        ec2_tag_edit_button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		TableLayout tab = (TableLayout) findViewById(R.id.tagsTableLayout);
        		// Child 0 of the layout is skipped and rows from index 1 on are read as data rows.
        		// If several rows are checked, the last checked row found becomes toedit.
        		for(int i = 1 ; i < tab.getChildCount() ; i++){
        			TableRow tr = (TableRow) tab.getChildAt(i);
        			if(tagsTable.isChecked(tr)) {
        				// Columns 1 and 2 hold key and value, in the order updateData passes them
        				// to AddRow.
        				String key = tagsTable.getChecked(tr, 1);
        				String value = tagsTable.getChecked(tr, 2);
        				// A non-null toedit puts the dialog in edit mode. onPrepareDialog prefills
        				// the fields from it, and Ok deletes it after creating the new tag.
        				toedit = new Tag(key, value);
        			}
        		}        		
        		showDialog(R.layout.ec2_tag_create);
        	}
        });        
        Button ec2_tag_delete_button = (Button) findViewById(R.id.ec2_tag_delete_button);
        ec2_tag_delete_button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// The confirm dialog puts this text in its title and runs unconfirmed when Ok is
        		// pressed.
        		unconfirmedDescr = "delete tag";
        		unconfirmed = new Util.onOkAction() {
        			@Override
        			public void Action() {
        				try {
        					AmazonEC2Client client = AWSAndroidDemo.clientManager.ec2();
	        				TableLayout tab = (TableLayout) findViewById(R.id.tagsTableLayout);
	        				// Sends one delete per checked row, matching on both key and value. An
	        				// exception ends the loop: tags deleted before it stay deleted, the
	        				// table is not refreshed, and a toast shows the error.
	        				for(int i = 1 ; i < tab.getChildCount() ; i++) {
	                			TableRow tr = (TableRow) tab.getChildAt(i);
	                			if(tagsTable.isChecked(tr)) {
	                				String key = tagsTable.getChecked(tr, 1);
	                				String value = tagsTable.getChecked(tr, 2);
	                				DeleteTagsRequest delreq = new DeleteTagsRequest();
	                				delreq.withTags(new Tag(key, value)).withResources(id);
	                				client.deleteTags(delreq);
	                			}
	        				}
	        				updateDataInstances();
        				} catch (AmazonServiceException ex) {
        					Toast.makeText(TagsActivity.this, 
        							"Error deleting tag: " + ex.getMessage(),
        							Toast.LENGTH_LONG).show();
        				} catch (Exception t) {
        					Toast.makeText(TagsActivity.this, 
        							"Error deleting tag",
        							Toast.LENGTH_LONG).show();        					
        				}
        			}
        		};
        		showDialog(R.layout.confirm);
        	}
        });
	}

	@Override
	protected void updateData() {
		AmazonEC2Client client = AWSAndroidDemo.clientManager.ec2();
		// Only tags whose resource-id equals id come back; each becomes one row of key and value.
		DescribeTagsResult result = client.describeTags(new DescribeTagsRequest()
			.withFilters(new Filter("resource-id").withValues(id)));
		List<TagDescription> tagDescriptions = result.getTags();
		for(TagDescription t : tagDescriptions) {
			tagsTable.AddRow(t.getKey(), t.getValue());
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onCreateDialog sets the title once and then clears unconfirmedDescr, so on the first
		// show this sees null and keeps that title; later shows of the same dialog get the new
		// text here.
		if (id == R.layout.confirm) {
			if(unconfirmedDescr != null)
				((AlertDialog)dialog).setTitle("Are you sure you want to " + unconfirmedDescr + "?");
		} else if (id == R.layout.ec2_tag_create) {
			// With toedit null the fields are left untouched.
			if (toedit != null) {
				EditText key = (EditText) dialog.findViewById(R.id.editTagKey);
				key.setText(toedit.getKey());
				EditText value = (EditText) dialog.findViewById(R.id.editTagValue);
				value.setText(toedit.getValue());
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch(id) {
        case R.layout.confirm: {
                LayoutInflater inflater = (LayoutInflater)
                		getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(id,
                		null);
                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle("Are you sure you want to " + unconfirmedDescr + "?");
                // Cleared once used; onPrepareDialog only sets the title when a new description
                // has been stored.
                unconfirmedDescr = null;
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The stored action runs once and is then dropped, so each confirm needs a
						// fresh action set by a button.
						unconfirmed.Action(); unconfirmed = null;
					}
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unconfirmed = null; dialog.dismiss();
					}
                });
                dialog = builder.create();
                break;
        }
        case R.layout.ec2_tag_create: {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);     
            final View layout = inflater.inflate(id,
            		        null);
            builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            // The new tag is built from the texts exactly as typed; createTags on an existing key
            // of the resource sets that key's value.
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	try {
	                   	AmazonEC2Client client = AWSAndroidDemo.clientManager.ec2();
	                   	String key = 
	                            ((EditText) layout.findViewById(R.id.editTagKey)).getEditableText().toString();
	                   	String value = 
	                            ((EditText) layout.findViewById(R.id.editTagValue)).getEditableText().toString();
	                   	client.createTags(new CreateTagsRequest()
	                   		.withResources(TagsActivity.this.id).withTags(new Tag(key, value)));
	                   	// editing replaces the old tag with the new one, once the new one is made; a
	                   	// tag of the same key has just been overwritten
	                   	if(toedit != null && !toedit.getKey().equals(key)) {
	                   		client.deleteTags(new DeleteTagsRequest()
	                   			.withTags(toedit).withResources(TagsActivity.this.id));
	                   	} 
	                    updateDataInstances();
	                    // toedit is cleared only on success. After an error it still holds the old
	                    // tag, which is still there when the create failed.
	                    toedit = null;
	                    dialog.dismiss();
                	} catch(AmazonServiceException ex){
	                	Toast.makeText(TagsActivity.this, 
                				"Error creating tag: " + ex.getMessage(),
                				Toast.LENGTH_LONG).show();
                	} catch(Exception t){
	                	Toast.makeText(TagsActivity.this, 
                				"Error creating tag",
                				Toast.LENGTH_LONG).show();                		
                	}
                }; 
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { 
                	// Leaves edit mode, so the next open of the dialog does not delete the old tag
                	// on Ok.
                	toedit = null;
                	dialog.dismiss(); 
                }
            });
            dialog = builder.create();
            break;
        }
        default:
       }
        return dialog;
    }	

	@Override
	protected void updateUI() {
		// A new listener each call: the delete button goes into enableOnCheck, the edit button
		// into enableOnOne, and initState runs before the listener is installed into the table and
		// the table's UI is updated.
		Table.CheckBoxListener listener = new Table.CheckBoxListener();
		listener.enableOnCheck.add(findViewById(R.id.ec2_tag_delete_button));
		listener.enableOnOne.add(findViewById(R.id.ec2_tag_edit_button));
		listener.initState();
		tagsTable.tcheck = listener;
		tagsTable.UpdateUI();
	}	
}
