/*
 * Lists the account's S3 buckets in a table and lets the user create or delete buckets, open a
 * bucket's files, and edit its website, notification and logging settings through dialogs. Each
 * resume rebuilds the table, wires the buttons and reloads data; updateData fills the table from
 * listBuckets. Bucket actions read the checked bucket name from column 1 of the table. Before any
 * request that targets one bucket, SetRegionToBucket points the shared client at that bucket's
 * regional endpoint. Dialogs are built once in onCreateDialog and refilled from the server in
 * onPrepareDialog each time they are shown.
 */
package com.calsabex.s3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.BucketLoggingConfiguration;
import com.amazonaws.services.s3.model.BucketNotificationConfiguration;
import com.amazonaws.services.s3.model.BucketPolicy;
import com.amazonaws.services.s3.model.BucketWebsiteConfiguration;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.SetBucketLoggingConfigurationRequest;
import com.amazonaws.services.s3.model.SetBucketPolicyRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;

import java.util.List;

public class S3Activity extends AbstractPaneActivity {
	/**
	 * Recreated on every resume; updateData adds rows to it, and the bucket actions read the
	 * checked row's name from it.
	 */
	private Table bucketsTable;
	
	public void onResume() {
		super.onResume();
		wireButtons();
		// The table must exist before updateDataInstances runs, because updateData adds rows to
		// it.
		bucketsTable = new Table(this, R.id.bucketsTableLayout,new Pair<Integer, Table.SortingType>(3, Table.SortingType.DATE));
		updateDataInstances();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.s3activity);
	}
	
	@Override
	protected void updateData() {
		// Obtain a handle to the S3 service
		AmazonS3Client client = AWSAndroidDemo.clientManager.s3();

		// List buckets
		List<Bucket> buckets = client.listBuckets();
		// Each bucket becomes one row of name, owner display name and creation date, with the date
		// formatted by toGMTString.
		for (Bucket bucket : buckets) {
			String name = bucket.getName();
			String owner = bucket.getOwner().getDisplayName();
			String date = bucket.getCreationDate().toGMTString();
			bucketsTable.AddRow(name, owner,date);
		}

	}

	@Override
	public void wireButtons() {
		findViewById(R.id.s3_bucket_create_button).setOnClickListener(new Util.OnClickDialogAction(this, R.layout.s3_bucket_create));
		findViewById(R.id.s3_bucket_web_button).setOnClickListener(new Util.OnClickDialogAction(this, R.layout.s3_bucket_web));
		findViewById(R.id.s3_bucket_not_button).setOnClickListener(new Util.OnClickDialogAction(this, R.layout.s3_bucket_not));
		findViewById(R.id.s3_bucket_log_button).setOnClickListener(new Util.OnClickDialogAction(this, R.layout.s3_bucket_log));
		// Asks for confirmation first; the action then runs elAction once for each checked row.
		findViewById(R.id.s3_bucket_delete_button).setOnClickListener(new AbstractActivity.OnClickConfirmAction("delete bucket", 
				new onOkTableAction(R.id.bucketsTableLayout) {
					@Override
					void elAction(TableRow tr) {
						// Set before the calls so that a failure in the region lookup or the
						// delete is reported with this prefix.
						errorDescription = "Error deleting bucket";
						String BucketName = bucketsTable.getChecked(tr, 1);
						SetRegionToBucket(BucketName);
						this.client.deleteBucket(BucketName);
					}
				}
				));

		findViewById(R.id.s3_bucket_files_button).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
	    		Bundle args = new Bundle();
	    		String BucketName=bucketsTable.getChecked(1);
	    		args.putString("name", BucketName);
				// A failing region lookup shows a toast and the files activity is not started.
				try {
					// Switching the endpoint first makes later requests on the shared client reach
					// this bucket's region.
					SetRegionToBucket(BucketName);
				    Intent intent = new Intent(S3Activity.this, S3FilesActivity.class);
				    intent.putExtras(args);
				    startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(S3Activity.this, "Connection error "+e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		wireUI(0, "Amazon S3");
	}
	
	/**
	 * To work with any bucket the AmazonS3Client must have the region
	 * of the bucket in the endpoint
	 * @param BucketName
	 * @return the region of the bucket
	 */
	String SetRegionToBucket(String BucketName) {
		AmazonS3Client client = AWSAndroidDemo.clientManager.s3();
		String region = client.getBucketLocation(BucketName);
		// getBucketLocation reports the classic region as "US", which maps to us-east-1 and the
		// global endpoint. Any other value is put into the host name, so "eu-west-1" gives
		// "s3-eu-west-1.amazonaws.com".
		if(region.equals("US")) {
			region = "us-east-1";
			client.setEndpoint("s3.amazonaws.com");
		} else {
			client.setEndpoint("s3-"+region+".amazonaws.com");
		}
		return region;
	}

	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onCreateDialog runs only once per id and clears unconfirmedDescr after using it. The
		// title is therefore refreshed here whenever a new description has been set.
		if (id==R.layout.confirm && unconfirmedDescr!=null) {
			dialog.setTitle("Are you sure you want to "+unconfirmedDescr+"?");			
		}
		TableLayout tab;
		if(id == R.layout.s3_bucket_web) {
			tab = (TableLayout)findViewById(R.id.bucketsTableLayout);
			if(tab == null ) return;
			// TODO : now there is only one bucket checked
			for(int i=1;i<tab.getChildCount();i++){
				TableRow tr = (TableRow)tab.getChildAt(i);
				if(!bucketsTable.isChecked(tr)) continue;
				AmazonS3Client client = AWSAndroidDemo.clientManager.s3();
				try {
					String BucketName = bucketsTable.getChecked(tr, 1);
					String region = SetRegionToBucket(BucketName);
					BucketWebsiteConfiguration res = client.getBucketWebsiteConfiguration(BucketName);
					((CheckBox)dialog.getWindow().findViewById(R.id.Enabled)).setChecked(res != null);
					// A null configuration means no website is set up, so the checkbox is cleared
					// and both document fields are emptied.
					if(res != null) {
						((EditText)dialog.getWindow().findViewById(R.id.IndexDocument)).setText(res.getIndexDocumentSuffix());
						((EditText)dialog.getWindow().findViewById(R.id.ErrorDocument)).setText(res.getErrorDocument());
					} else {
						((EditText)dialog.getWindow().findViewById(R.id.IndexDocument)).setText(null);
						((EditText)dialog.getWindow().findViewById(R.id.ErrorDocument)).setText(null);
					}
					((TextView)dialog.getWindow().findViewById(R.id.Endpoint)).setText("http://"+BucketName+".s3-website-"+region+".amazonaws.com/");
				} catch (Exception e) {
					Toast.makeText(this, "Connection error "+e.getMessage(), Toast.LENGTH_LONG).show();
				}
			    break;
			}
		}
		if(id == R.layout.s3_bucket_not) {
			tab = (TableLayout)findViewById(R.id.bucketsTableLayout);
			for(int i=1;i<tab.getChildCount();i++){
				TableRow tr = (TableRow)tab.getChildAt(i);
				if(!bucketsTable.isChecked(tr)) continue;
				AmazonS3Client client = AWSAndroidDemo.clientManager.s3();
				try {
					String BucketName = bucketsTable.getChecked(tr, 1);
					SetRegionToBucket(BucketName);
					BucketNotificationConfiguration res = client.getBucketNotificationConfiguration(BucketName);
					List topics = res.getTopicConfigurations();
					((CheckBox)dialog.getWindow().findViewById(R.id.Enabled)).setChecked(!topics.isEmpty());
					if(!topics.isEmpty()) {
						// The topic ARN is cut out of the first topic configuration's toString
						// text, from the first "arn" up to ", Event". If either marker is missing,
						// substring throws and the catch below shows a connection error.
						String top = topics.get(0).toString();
						top=top.substring(top.indexOf("arn"), top.indexOf(", Event"));
						((EditText)dialog.getWindow().findViewById(R.id.Topic)).setText(top);
					} else
						((EditText)dialog.getWindow().findViewById(R.id.Topic)).setText(null);
				} catch (Exception e) {
					Toast.makeText(this, "Connection error "+e.getMessage(), Toast.LENGTH_LONG).show();
				}
			    break;
			}
		}
		if(id == R.layout.s3_bucket_log) {
			tab = (TableLayout)findViewById(R.id.bucketsTableLayout);
			for(int i=1;i<tab.getChildCount();i++){
				TableRow tr = (TableRow)tab.getChildAt(i);
				if(!bucketsTable.isChecked(tr)) continue;
				AmazonS3Client client = AWSAndroidDemo.clientManager.s3();
				try {
					String BucketName = bucketsTable.getChecked(tr, 1);
					SetRegionToBucket(BucketName);
					BucketLoggingConfiguration res = client.getBucketLoggingConfiguration(BucketName);
					((CheckBox)dialog.getWindow().findViewById(R.id.Enabled)).setChecked(res.isLoggingEnabled());
					if(res.isLoggingEnabled()) {
						((EditText)dialog.getWindow().findViewById(R.id.TargetBucket)).setText(res.getDestinationBucketName());
						((EditText)dialog.getWindow().findViewById(R.id.TargetPrefix)).setText(res.getLogFilePrefix());
					} else {
						((EditText)dialog.getWindow().findViewById(R.id.TargetBucket)).setText(null);
						((EditText)dialog.getWindow().findViewById(R.id.TargetPrefix)).setText(null);
					}
				} catch (Exception e) {
					Toast.makeText(this, "Connection error "+e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		// This Cancel button is the default for every dialog; the confirm case replaces it with
		// one that also drops the pending action.
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
		});
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		switch(id) {
		case R.layout.confirm: {
			final View layout = inflater.inflate(id, null);
			builder.setView(layout);
			// The title is built from the description current on first creation. Clearing it
			// afterwards hands later title updates to onPrepareDialog.
			builder.setTitle("Are you sure you want to "+unconfirmedDescr+"?");
			unconfirmedDescr = null;
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							// Runs the pending action once and then clears it, so a later
							// confirmation cannot repeat it.
							unconfirmed.Action();
							unconfirmed=null;
						}
					});
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	unconfirmed=null;
                    dialog.dismiss();
                }
            });
			dialog = builder.create();
			break;
			}
		case R.layout.s3_bucket_create: {
			final View layout = inflater.inflate(id, null);
			builder.setView(layout);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							AmazonS3Client client = AWSAndroidDemo.clientManager.s3();
							EditText ed = (EditText)layout.findViewById(R.id.editName);
							try {
								client.createBucket(ed.getText().toString());
								// The bucket list is reloaded only after a successful create. On
								// failure the toast reports the error.
								updateDataInstances();
								dialog.dismiss();
							} catch(Exception e) {
								Toast.makeText(S3Activity.this, "Error creating bucket "+e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
			dialog = builder.create();
			break;
			}
		case R.layout.s3_bucket_log: {
			final View layout = inflater.inflate(id, null);
			builder.setView(layout);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							AmazonS3Client client = AWSAndroidDemo.clientManager.s3();
							CheckBox cb = (CheckBox)layout.findViewById(R.id.Enabled);
							// No region switch is made here. The endpoint is the one
							// onPrepareDialog set for the checked bucket before the dialog was
							// shown.
							String bucketname = bucketsTable.getChecked(1);
							try {
								BucketLoggingConfiguration blc = new BucketLoggingConfiguration();
								if(cb.isChecked()) {
									String destb = ((EditText)layout.findViewById(R.id.TargetBucket)).getEditableText().toString();
									// The log delivery group needs write access to the target bucket
									AccessControlList acl = client.getBucketAcl(destb);
									acl.getGrants().add(new Grant(GroupGrantee.LogDelivery, Permission.ReadAcp)); 
									acl.getGrants().add(new Grant(GroupGrantee.LogDelivery, Permission.Write)); 
									client.setBucketAcl(destb, acl);
									blc.setDestinationBucketName(destb);
									blc.setLogFilePrefix(((EditText)layout.findViewById(R.id.TargetPrefix)).getEditableText().toString());
								}
								// When the checkbox is off, blc is sent with no destination or
								// prefix set.
								client.setBucketLoggingConfiguration(new SetBucketLoggingConfigurationRequest(bucketname, blc));
								dialog.dismiss();
							} catch(Exception e) {
								Toast.makeText(S3Activity.this, "Error setting logging properties "+e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
			dialog = builder.create();
			break;
			}
		case R.layout.s3_bucket_not: {
			final View layout = inflater.inflate(id, null);
			builder.setView(layout);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							AmazonS3Client client = AWSAndroidDemo.clientManager.s3();
							CheckBox cb = (CheckBox)layout.findViewById(R.id.Enabled);
							String bucketname = bucketsTable.getChecked(1);
							try {
								BucketNotificationConfiguration bnc = new BucketNotificationConfiguration();
								// Only the s3:ReducedRedundancyLostObject event is subscribed. An
								// unchecked box sends a configuration with no topic
								// configurations.
								if(cb.isChecked())
									bnc.withTopicConfigurations(new BucketNotificationConfiguration.TopicConfiguration(
											((EditText)layout.findViewById(R.id.Topic)).getEditableText().toString(), "s3:ReducedRedundancyLostObject"));
								client.setBucketNotificationConfiguration(bucketname, bnc);
								dialog.dismiss();
							} catch(Exception e) {
								Toast.makeText(S3Activity.this, "Error setting notification properties "+e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
			dialog = builder.create();
			break;
			}
		case R.layout.s3_bucket_web : {
			final View layout = inflater.inflate(id, null);
			builder.setView(layout);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							AmazonS3Client client = AWSAndroidDemo.clientManager.s3();
							CheckBox cb = (CheckBox)layout.findViewById(R.id.Enabled);
							EditText index = (EditText)layout.findViewById(R.id.IndexDocument);
							EditText error = (EditText)layout.findViewById(R.id.ErrorDocument);
							String bucketname = bucketsTable.getChecked(1);
							try {
								if(cb.isChecked()) {
									// The public-read policy is added only when the bucket has no
									// policy text; an existing policy is left unchanged.
									BucketPolicy policy = client.getBucketPolicy(bucketname);
									String pol = policy.getPolicyText();
									// Without a policy, make the bucket objects publicly readable
									if(pol==null) {
										client.setBucketPolicy(new SetBucketPolicyRequest(bucketname,
												"{"+
											    "\"Version\": \"2008-10-17\","+
											    "\"Id\": \"\","+
											    "\"Statement\": [{"+
											    "\"Sid\": \"PublicReadForGetBucketObjects\","+
											    "\"Effect\": \"Allow\","+
											    "\"Principal\": {\"AWS\": \"*\"},"+
											    "\"Action\": \"s3:GetObject\","+
											    "\"Resource\": \"arn:aws:s3:::"+bucketname+"/*\""+
											    "}]"+
											    "}"));
									}
									// The index document comes from the field as typed. The error
									// document is set only when its field is not empty.
									BucketWebsiteConfiguration wc = new BucketWebsiteConfiguration(index.getEditableText().toString());
									if(!error.getEditableText().toString().isEmpty()) 
										wc.setErrorDocument(error.getEditableText().toString());
									client.setBucketWebsiteConfiguration(bucketname, wc);
								} else 
									client.deleteBucketWebsiteConfiguration(bucketname);
								dialog.dismiss();
							} catch(Exception e) {
								Toast.makeText(S3Activity.this, "Error setting web properties "+e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
			dialog = builder.create();
			break;
			}
		}
		return dialog;
	}

	
	@Override
	protected void updateUI() {
		Table.CheckBoxListener tc = new Table.CheckBoxListener();
		// Registers the bucket-specific buttons with the table's checkbox listener through
		// enableOnOne.
		tc.enableOnOne.add(findViewById(R.id.s3_bucket_delete_button));
		tc.enableOnOne.add(findViewById(R.id.s3_bucket_files_button));
		tc.enableOnOne.add(findViewById(R.id.s3_bucket_perm_button));
		tc.enableOnOne.add(findViewById(R.id.s3_bucket_web_button));
		tc.enableOnOne.add(findViewById(R.id.s3_bucket_log_button));
		tc.enableOnOne.add(findViewById(R.id.s3_bucket_not_button));
		tc.enableOnOne.add(findViewById(R.id.s3_bucket_life_button));		
		tc.initState();     
		// The listener is attached before UpdateUI so the table applies it while refreshing.
		bucketsTable.tcheck = tc;  
		bucketsTable.UpdateUI();
	}

	/**
	 * Base for confirmed actions that run elAction on each checked row of the table whose id is
	 * given. Subclasses use the client field, which Action fills before the first elAction call.
	 */
	abstract class onOkTableAction implements Util.onOkAction {
    	AmazonS3Client client = null;
    	int id = 0;
    	/**
    	 * Left null, a failing row is skipped without any message; subclasses set it inside
    	 * elAction.
    	 */
    	String errorDescription=null;
    	onOkTableAction(int tableId) {
    		this.id = tableId;
    	}
		@Override
		public void Action() {
			client = AWSAndroidDemo.clientManager.s3();
			TableLayout tab = (TableLayout)findViewById(id);
			// Each checked row has its own try block, so a failure on one bucket does not stop the
			// remaining rows.
			for(int i=1;i<tab.getChildCount();i++){
				TableRow tr = (TableRow)tab.getChildAt(i);
				if(bucketsTable.isChecked(tr)) {
					try {
						elAction(tr);
					} catch(Exception e) {
						if(errorDescription != null)
							Toast.makeText(S3Activity.this, errorDescription+": "+e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}
			// Reloads the list once after all rows are processed, whether or not any of them
			// failed.
			updateDataInstances();
		}
		abstract void elAction(TableRow tr);
    }
	
}
