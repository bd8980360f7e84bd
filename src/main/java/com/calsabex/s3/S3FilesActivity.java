/*
 * Shows one S3 bucket as a browsable tree of folders, and lets the user create folders, upload,
 * download and delete objects. The bucket comes from the launching intent, and the `prefix` field
 * holds the current folder. Every listing, key and delete is built as `prefix` plus a name shown
 * in the table. Upload and download pick a local path through `FileDialog`, come back in
 * `onActivityResult`, and run on a background thread behind the wait dialog. Those threads report
 * back by setting `mUpdateResults.message` and posting it to `mHandler`. Delete goes through the
 * confirm dialog, and `onOkTableAction` applies it to each checked row.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;
import com.lamerman.FileDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class S3FilesActivity extends AbstractActivity {
	
	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell an upload pick
	 * from a download pick.
	 */
	static final int UPLOAD_FILE = 11;
	static final int DOWNLOAD_FILE = 12;
	
	private Table objectsTable;

	/*
	 * (non-Javadoc)
	 * @see com.calsabex.AbstractActivity#onResume()
	 */
	@Override
    public void onResume() {
    	super.onResume();
    	// The bucket is read again on every resume, but `prefix` is never reset here, so the user
    	// stays in the same folder.
    	bucketname = getIntent().getStringExtra("name");
    	updatePrefix();
    	wireButtons();
    	objectsTable = new Table(this, 
    			R.id.objectsTableLayout, new Pair<Integer, Table.SortingType>(3, Table.SortingType.DATE));    
        updateDataInstances();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.s3filesactivity);	}

	
	String bucketname=null;
	/**
	 * Empty means the bucket root; otherwise it is built from folder names ending in "/", e.g.
	 * "a/b/".
	 */
	String prefix="";
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode==UPLOAD_FILE && resultCode==RESULT_OK) {
			Thread t = new Thread() {
				String filename;
				{
					// The path is read in the instance initializer, on the UI thread, before the
					// thread starts.
					filename = data.getStringExtra("RESULT_PATH");
				}
				public void run() {
					try {
						File file=new File(filename);
						AmazonS3Client client=AWSAndroidDemo.clientManager.s3();
						client.putObject(bucketname,
								prefix+file.getName(), file);
						mUpdateResults.message="Upload complete";
					} catch(AmazonClientException ex) {
						mUpdateResults.message="Connection error. "+ex.getMessage();
					}
					// The result is posted to the handler rather than touching views, because this
					// runs off the UI thread.
					mHandler.post(mUpdateResults);
				}
			};
			// Set before showDialog so that onPrepareDialog can copy it into the wait dialog's
			// text.
			WaitMessage="Uploading file";
        	showDialog(R.layout.wait);
        	t.start();
		}
		if(requestCode==DOWNLOAD_FILE && resultCode==RESULT_OK)
		{
			Thread t = new Thread() {
				String dirname;
				List<String> fnames=new ArrayList<String>();
				{
					dirname = data.getStringExtra("RESULT_PATH");
					// The checked names are read here, on the UI thread, before onResume replaces the
					// table.
					TableLayout tab=(TableLayout)findViewById(R.id.objectsTableLayout);
					// Starts at child 1, so the table's first row is never treated as an object.
					for(int i=1;i<tab.getChildCount();i++) {
						TableRow tr=(TableRow)tab.getChildAt(i);
						if (objectsTable.isChecked(tr))
							fnames.add(objectsTable.getChecked(tr, 1));
					}
				}
				public void run() {
					try {
						AmazonS3Client client=AWSAndroidDemo.clientManager.s3();
						for(String fname : fnames) {
								File target=targetFile(dirname, fname);
								// Names that resolve outside the chosen directory are skipped
								// without a message.
								if (target==null)
									continue;
								GetObjectRequest req=new GetObjectRequest(bucketname, prefix+fname);
								client.getObject(req, target);
								mUpdateResults.message="Download complete";
						}
					} catch(AmazonClientException ex) {
						// An exception ends the loop, so objects after the failing one are not
						// downloaded.
						mUpdateResults.message="Connection error. "+ex.getMessage();
					}
					mHandler.post(mUpdateResults);
				}
			};
			WaitMessage="Downloading files";
        	showDialog(R.layout.wait);
        	t.start();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calsabex.AbstractActivity#updateData()
	 */
	@Override
	protected void updateData() {
		AmazonS3Client client=AWSAndroidDemo.clientManager.s3();
		ListObjectsRequest req=new ListObjectsRequest();
		req.setBucketName(bucketname);
		// With "/" as delimiter, only one folder level is listed: prefix "a/" with keys "a/x.txt"
		// and "a/b/y.txt" yields summary "a/x.txt" and common prefix "a/b/".
		req.setDelimiter("/");
		req.setPrefix(prefix);
		ObjectListing res=client.listObjects(req);
		// A raw list, because it mixes common-prefix Strings with S3ObjectSummary objects; the
		// loop below tells them apart.
		List lst=res.getCommonPrefixes();
		lst.addAll(res.getObjectSummaries());
		// A truncated listing goes on from its marker, page after page.
		while(res.isTruncated()) {
			res=client.listNextBatchOfObjects(res);
			lst.addAll(res.getCommonPrefixes());
			lst.addAll(res.getObjectSummaries());
		}
		for(Object t:lst) {
			String name;
			String size="";
			String date="";
			if(t instanceof S3ObjectSummary) {
				S3ObjectSummary sum=(S3ObjectSummary)t;			 
				name=sum.getKey();
				size=String.valueOf(sum.getSize());
				date=sum.getLastModified().toGMTString();
			} else {
				// Folders are plain prefix strings, so their size and date stay empty.
				name=(String)t;
			}
			// Skips the zero-byte marker object whose key equals the current folder itself.
			if(name.equals(prefix)) 
				continue;
			// Strips the current folder, so "a/b/" under prefix "a/" is shown as "b/".
			name=name.substring(prefix.length(), name.length());
			objectsTable.AddRow(name, size, date);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.calsabex.AbstractActivity#wireButtons()
	 */
	@Override
	public void wireButtons() {
		// Opens the s3_folder_create dialog, which onCreateDialog builds.
		findViewById(R.id.s3_object_folder_button).setOnClickListener(new Util.OnClickDialogAction(this, R.layout.s3_folder_create));
		
		findViewById(R.id.s3_object_upload_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), FileDialog.class);
		        intent.putExtra("START_PATH", "/sdcard");
		        intent.putExtra("DESCRIPTION", "Select file for upload");
		        intent.putExtra("SELECTION_MODE", 1);
		        startActivityForResult(intent, UPLOAD_FILE);
		      }
		});
		
		findViewById(R.id.s3_object_download_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), FileDialog.class);
		        intent.putExtra("START_PATH", "/sdcard");
		        intent.putExtra("DESCRIPTION", "Select directory");
		        intent.putExtra("SELECTION_MODE", 2);
		        startActivityForResult(intent, DOWNLOAD_FILE);
		      }
		});
		
		findViewById(R.id.s3_object_delete_button).setOnClickListener(
				new OnClickConfirmAction("delete file", new onOkTableAction(R.id.objectsTableLayout) {
		        	@Override
					void elAction(TableRow tr) {	
		        		errorDescription="Error deleting file";
		        		String fname=objectsTable.getChecked(tr, 1);
		        		// A name without "/" is a single object. A folder name ends in "/", so
		        		// every key under it is deleted, including its marker: "b/" removes "a/b/"
		        		// and "a/b/c.txt".
		        		if (!fname.contains("/")) {
							// Uses the `client` field that onOkTableAction.Action fills before it
							// calls elAction.
							client.deleteObject(bucketname, prefix+fname);
						} else {
							// A local client that shadows the field.
							AmazonS3Client client=AWSAndroidDemo.clientManager.s3();
							ListObjectsRequest req=new ListObjectsRequest();
							req.setBucketName(bucketname);
							req.setPrefix(prefix+fname);
							ObjectListing res=client.listObjects(req);
							List<S3ObjectSummary> lst=res.getObjectSummaries();
							// A truncated listing goes on from its marker until every object is in.
							while(res.isTruncated())
								lst.addAll((res=client.listNextBatchOfObjects(res)).getObjectSummaries());
							for(S3ObjectSummary s:lst)
							{
								client.deleteObject(bucketname, s.getKey());
							}
						}
					}					

		        }));	
		
		findViewById(R.id.s3_object_files_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TableLayout tab=(TableLayout)findViewById(R.id.objectsTableLayout);
				for (int i = 1; i < tab.getChildCount(); i++) {
					TableRow tr = (TableRow) tab.getChildAt(i);					
					if (objectsTable.isChecked(tr)) {
						// Descends into the checked folder, e.g. "a/" plus "b/" gives "a/b/".
						prefix+=objectsTable.getChecked(tr, 1);
						updatePrefix();
						updateDataInstances();
					}
				}
			}
		});
		
		findViewById(R.id.s3_object_parent_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A prefix of length 0 or 1 has no parent folder, so it goes to the root.
				if(prefix.length()<2)
				{
					prefix="";
				}
				else
				{
					// Searches for the slash before the trailing one: "a/b/" finds index 1 and
					// becomes "a/". For "a/" the search from index 0 finds none, giving the root.
					int last=prefix.lastIndexOf('/', prefix.length()-2);
					if(last!=-1)
					{
						prefix=prefix.substring(0, last+1);
					}
					else
					{
						prefix="";
					}
				}
				updatePrefix();
				updateDataInstances();
			}
		});
}

	/**
	 * resolves the local file for a downloaded object inside the chosen directory
	 * @return the file, or null if the name leads outside the directory
	 */
	private static File targetFile(String dirname, String fname) {
		try {
			// getCanonicalPath drops a trailing separator except at the root, so one is added.
			// Without it, "/sdcard/dl" would also match "/sdcard/dl2/x".
			String basePath=new File(dirname+"/").getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath+=File.separator;
			File target=new File(dirname+"/"+fname).getCanonicalFile();
			// Names containing "..", e.g. "../x", resolve outside the directory and yield null.
			return target.getPath().startsWith(basePath) ? target : null;
		} catch (IOException e) {
			// A path that cannot be resolved is treated like one outside the directory.
			return null;
		}
	}

	/**
	 * sets UI elements due to changed prefix
	 */
	protected void updatePrefix() {
		String caption="S3 bucket '"+bucketname+"' contents";
		Button parentButton=(Button)findViewById(R.id.s3_object_parent_button);
		// The parent button is disabled at the root, where there is nothing to go up to.
		if(prefix.length()>0) {
			caption+=", prefix "+prefix;
			parentButton.setEnabled(true);
		} else {
			parentButton.setEnabled(false);
		}	
		((TextView)findViewById(R.id.s3PanelCaption)).setText(caption);
	}
	/**
	 * Each dialog is created once and reused, so the texts that change each time are refreshed
	 * here before every show.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		//sets confirmation dialog message due to target action description
		if(id==R.layout.confirm) {
			if (unconfirmedDescr!=null) {
				dialog.setTitle("Are you sure you want to "+unconfirmedDescr+"?");	
			}
		}
		if(id==R.layout.wait) {
			TextView tv=(TextView)dialog.findViewById(R.id.textView1);
			if (WaitMessage!=null) {
				tv.setText(WaitMessage);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
	}

		
	/**
	 * creates necessary dialog due to it's id
	 * @param id
	 * @return
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		// The wait dialog gets no Cancel button and is not cancelable, so only code can dismiss
		// it.
		if (id!=R.layout.wait) {		
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                 dialog.dismiss();
	            }
	        });
		}	
		switch(id) {
		case R.layout.s3_folder_create: {
		    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    final View layout = inflater.inflate(id, null);
		    builder.setView(layout);
		    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	AmazonS3Client client=AWSAndroidDemo.clientManager.s3();
	            	EditText ed=(EditText)layout.findViewById(R.id.editName);
	            	try {
	            		//create object with '/' at end to simulate 'folder'
	            		//the trick is that folder contents can be displayed and deleted by simple prefix removal
		            	client.putObject(bucketname, prefix+ed.getText().toString()+"/",
		            			new ByteArrayInputStream(new byte[0]), null);
		            	updateDataInstances();
		            	// Dismissed only on success, so on failure the dialog stays open with the
		            	// typed name.
		            	dialog.dismiss();
	            	} catch (Exception e) {
	            		Toast.makeText(S3FilesActivity.this, "Error creating folder "+e.getMessage(),Toast.LENGTH_LONG).show();
					}
	            }
	        });
			dialog=builder.create();
			break;
		}
		case R.layout.wait: {
		    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(id, null);
		    builder.setView(layout);
		    builder.setCancelable(false);
			dialog=builder.create();
			// The one wait dialog instance is handed to mUpdateResults, the object both background
			// threads post.
			mUpdateResults.d=dialog;
			break;
		}
		case R.layout.confirm: {
		    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(id, null);
		    builder.setView(layout);
		    builder.setTitle("Are you sure you want to "+unconfirmedDescr+"?");
		    // Cleared after use; later shows get their title from onPrepareDialog, which keeps the
		    // old title if this is null.
		    unconfirmedDescr=null;
		    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	unconfirmed.Action();
	            	unconfirmed=null;
	            }
	        });
		    // Replaces the generic Cancel set above, so that cancelling also drops the pending
		    // action.
		    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	unconfirmed=null;
	                dialog.dismiss();
	            }
	        });
			dialog=builder.create();
	    	break;
		}
		}
		return dialog;
	}

	@Override
	protected void updateUI() {
		Table.CheckBoxListener tc=new Table.CheckBoxListener();
		tc.enableOnOne.add(findViewById(R.id.s3_object_download_button));
	    tc.enableOnCheck.add(findViewById(R.id.s3_object_delete_button));
	    tc.enableOnOne.add(findViewById(R.id.s3_object_files_button));	    	
	    // When exactly one row is checked, a name ending in "/" enables the folder-open button and
	    // disables download; "x.txt" does the reverse.
	    tc.onOneChanged=new Table.CheckBoxListener.onOneSelectionChanged() {			
			public void Action(TableRow tr, int cnt) {
				// Does nothing when no row or more than one row is checked.
				if(tr==null||cnt!=1) return;
	    		String name=objectsTable.getChecked(tr, 1);
	    		boolean isfolder=(name.length()>0 && name.endsWith("/"));
				findViewById(R.id.s3_object_files_button).setEnabled(isfolder);
				findViewById(R.id.s3_object_download_button).setEnabled(!isfolder);
			}
		};
		tc.initState();
		objectsTable.tcheck=tc;
		objectsTable.UpdateUI();
	}
	/**
	 * Runs elAction on each checked row of the given table, starting at row 1. Each row's
	 * exception is caught, so one failure does not stop the rest; it shows errorDescription if
	 * elAction has set it.
	 */
	abstract class onOkTableAction implements Util.onOkAction {
		AmazonS3Client client=null;
		int id=0;
		String errorDescription=null;
		onOkTableAction(int _id) {
			id=_id;
		}
		abstract void elAction(TableRow tr);
		public void Action() {
			// Fetched once per Action, then shared by every elAction call through the field.
			client=AWSAndroidDemo.clientManager.s3();
    		TableLayout tab=(TableLayout)findViewById(id);
			for(int i=1;i<tab.getChildCount();i++) {
				TableRow tr=(TableRow)tab.getChildAt(i);
				if(objectsTable.isChecked(tr))
					try {
						elAction(tr);
					} catch (Exception e) {
		        		if(errorDescription!=null)
		        			Toast.makeText(S3FilesActivity.this, errorDescription,Toast.LENGTH_LONG).show();
					}
			}
			// Refreshes once, after all rows are done, whether or not any of them failed.
			updateDataInstances();
		}
	};
	
}
