/*
 * Lets the user view and change who may use an EC2 image (type 0) or snapshot (any other type):
 * whether it is public, and which account IDs hold a permission. onResume reads the id and type
 * from the launching intent, asks EC2 for the current permissions, and keeps both a working list
 * and a copy taken at load. The Add and Remove buttons edit only the working list and redraw it
 * through updateList, while the public/private radio buttons call updateVisibility to hide or show
 * the account section. Nothing reaches EC2 until OK, which removes every permission held at load
 * and then adds the working list back.
 */
package com.calsabex.ec2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.CreateVolumePermission;
import com.amazonaws.services.ec2.model.CreateVolumePermissionModifications;
import com.amazonaws.services.ec2.model.DescribeImageAttributeRequest;
import com.amazonaws.services.ec2.model.DescribeImageAttributeResult;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeSnapshotAttributeRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotAttributeResult;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.LaunchPermission;
import com.amazonaws.services.ec2.model.LaunchPermissionModifications;
import com.amazonaws.services.ec2.model.ModifyImageAttributeRequest;
import com.amazonaws.services.ec2.model.ModifySnapshotAttributeRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.R;
import com.calsabex.Util;

import java.util.LinkedList;
import java.util.List;

public class EditPermissionsActivity extends Activity {
	
	/**
	 * Image or snapshot id from the intent extra "id"; it is set on every resume and used in every
	 * describe and modify request.
	 */
	String id = null;
	
	/**
	 * launchPermissions holds the image's launch permissions as edited, and
	 * initialLaunchPermissions is the copy taken at load; it is set only for images.
	 */
	List<LaunchPermission> launchPermissions = new LinkedList<LaunchPermission>(); 
	List<LaunchPermission> initialLaunchPermissions = null;
	
	/**
	 * volumePermissions holds the snapshot's create-volume permissions as edited, and
	 * initialVolumePermissions is the copy taken at load; it is set only for snapshots.
	 */
	List<CreateVolumePermission> volumePermissions = new LinkedList<CreateVolumePermission>();
	List<CreateVolumePermission> initialVolumePermissions = null;
	
	/**
	 * Chooses the resource being edited: 0 means an image and any other value a snapshot; it stays
	 * -1 until onResume reads the intent extra, which defaults to 0 when absent.
	 */
	int type = -1;
	
	/**
	 * Layout and data are set in onResume rather than here, so each return to the activity
	 * rebuilds the screen and reloads permissions from EC2, dropping edits not yet sent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
		Util.maximize(this);
		setContentView(R.layout.permission);
		
        id = getIntent().getExtras().getString("id");
        type = getIntent().getIntExtra("type", 0);
        // Only type 1 gets the snapshot title; other nonzero types still take every snapshot
        // branch but keep the default title.
        if (type == 1)
        	setTitle("Set snapshot permissions");
        
        AmazonEC2Client client = AWSAndroidDemo.clientManager.ec2();
        try {
        	Boolean pub;
        	
        	if (type != 0) {
	        	DescribeSnapshotAttributeRequest dreq = new DescribeSnapshotAttributeRequest().withSnapshotId(id).withAttribute("createVolumePermission");
	        	DescribeSnapshotAttributeResult res = client.describeSnapshotAttribute(dreq);
	        	List<CreateVolumePermission> list = res.getCreateVolumePermissions();
	        	// Snapshots are not read for a public flag, so one counts as public when any
	        	// create-volume permission names the group "all".
	        	pub = false;
	        	for (CreateVolumePermission p : list) { if (p.getGroup() != null && p.getGroup().equals("all")) pub = true; }
	        	// The working list is the returned list itself; the copy is what OK will remove,
	        	// so later Add and Remove edits must not reach it.
	        	volumePermissions = list;
	        	initialVolumePermissions = new LinkedList<CreateVolumePermission>(volumePermissions);
			} else {
				// For an image the public flag comes straight from describeImages; get(0) takes
				// the first image matched by the id.
				DescribeImagesResult res = client.describeImages(new DescribeImagesRequest().withImageIds(id));
				Image ai = res.getImages().get(0);
				pub = ai.getPublic();
			}
        	
        	// Visibility and checked states are set before the radio listeners are attached, so
        	// these setChecked calls do not reach the listeners.
        	updateVisibility(pub);
        	((RadioButton)findViewById(R.id.permission_public)).setChecked(pub);
        	((RadioButton)findViewById(R.id.permission_private)).setChecked(!pub);
        	
        	((RadioButton)findViewById(R.id.permission_public)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateVisibility(isChecked);
				}
			});
        	((RadioButton)findViewById(R.id.permission_private)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking private means not public, so the value is inverted; when the user
					// switches, both listeners fire and agree on the same visibility.
					updateVisibility(!isChecked);
				}
			});
        	
        	// Launch permissions are loaded only for images; for snapshots the volume lists were
        	// filled above.
        	if (type == 0) {
	        	DescribeImageAttributeRequest req = new DescribeImageAttributeRequest().withImageId(id).withAttribute("launchPermission");
	        	DescribeImageAttributeResult res = client.describeImageAttribute(req);
	        	launchPermissions = res.getImageAttribute().getLaunchPermissions();
	        	initialLaunchPermissions = new LinkedList<LaunchPermission>(launchPermissions);
        	}
	        
	        updateList();
		} catch (AmazonClientException e) {
			// A failed load shows the error and closes the activity.
			Toast.makeText(this, "Connection error. " + e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
        }
        
        Button buttonOk = (Button)findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					AmazonEC2Client client = AWSAndroidDemo.clientManager.ec2();
					
					// The radio button's current state, not the flag loaded at start, decides
					// which change is sent.
					boolean pub = ((RadioButton)findViewById(R.id.permission_public)).isChecked();
					
					if (type == 0) {
						LaunchPermissionModifications mod = new LaunchPermissionModifications(); 
					
						// Step one removes every permission held at load, plus the group "all"
						// when private is chosen, so only what step two adds remains; e.g. loaded
						// [user A], edited [A, B], private: remove [A, group all], then add [A,
						// B].
						List<LaunchPermission> toRemove = new LinkedList<LaunchPermission>(initialLaunchPermissions);
				        if (!pub) toRemove.add(new LaunchPermission().withGroup("all"));
				        // An empty remove list is not sent, e.g. public chosen with nothing
				        // granted at load.
				        if (!toRemove.isEmpty()) {
				        	mod.setRemove(toRemove);
				        	ModifyImageAttributeRequest req = new ModifyImageAttributeRequest();
				        	req.setImageId(id);
				        	req.withLaunchPermission(mod);
				        	client.modifyImageAttribute(req);
				        }
						
						// A fresh modifications object keeps the remove list out of the add
						// request.
						mod = new LaunchPermissionModifications();
						List<LaunchPermission> toAdd = new LinkedList<LaunchPermission>(launchPermissions);
						// When private, the first entry naming a group is dropped so a loaded
						// "all" is not granted again, and breaking right after the remove stops
						// the loop from going on over the changed list; when public, the group
						// "all" is added.
						if (!pub) {
							for (LaunchPermission l: toAdd) 
								if (l.getGroup() != null) {toAdd.remove(l); break; }
						} else {
							toAdd.add(new LaunchPermission().withGroup("all"));
						}
				        if (!toAdd.isEmpty()) {
					        mod.setAdd(toAdd);
				        	ModifyImageAttributeRequest req = new ModifyImageAttributeRequest();
				        	req.setImageId(id);
				        	req.withLaunchPermission(mod);				        	
				        	client.modifyImageAttribute(req);
				        }
					} else {
						CreateVolumePermissionModifications mod = new CreateVolumePermissionModifications(); 
						
						// Same remove-then-add sequence as for images, applied to the snapshot's
						// create-volume permissions.
						List<CreateVolumePermission> toRemove = new LinkedList<CreateVolumePermission>(initialVolumePermissions);
				        if (!pub) toRemove.add(new CreateVolumePermission().withGroup("all"));
				        if (!toRemove.isEmpty()) {
				        	mod.setRemove(toRemove);
				        	ModifySnapshotAttributeRequest req = new ModifySnapshotAttributeRequest();
				        	req.setSnapshotId(id);
				        	req.withCreateVolumePermission(mod);
				        	client.modifySnapshotAttribute(req);
				        }
						
						mod = new CreateVolumePermissionModifications();
						List<CreateVolumePermission> toAdd = new LinkedList<CreateVolumePermission>(volumePermissions);
						if (!pub) {
							for (CreateVolumePermission l: toAdd) 
								if (l.getGroup() != null) {toAdd.remove(l); break; }
						} else {
							toAdd.add(new CreateVolumePermission().withGroup("all"));
						}
				        if (!toAdd.isEmpty()) {
					        mod.setAdd(toAdd);
				        	ModifySnapshotAttributeRequest req = new ModifySnapshotAttributeRequest();
				        	req.setSnapshotId(id);
				        	req.withCreateVolumePermission(mod);				        	
				        	client.modifySnapshotAttribute(req);
				        }
						
					}
		        	finish();
				} catch (AmazonClientException e) {
					Toast.makeText(EditPermissionsActivity.this, "Connection error. " + e.getMessage(), Toast.LENGTH_LONG).show();        	
				}
			}
		});        
        
        Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// Edits live only in the in-memory lists, so closing here sends nothing.
	        	finish();
			}
		});        
        
        Button buttonAdd = (Button)findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText userid = (EditText) findViewById(R.id.userID);
				String uid = userid.getEditableText().toString();
				// An empty user ID field is ignored.
				if (uid.length() == 0) return;
				
	        	if (type == 0) {
					// An account already present is not added twice; group-only entries have no
					// user ID and are skipped by the null check.
					for (LaunchPermission l: launchPermissions) { if (l.getUserId() != null && l.getUserId().equals(uid)) return; }
					launchPermissions.add(new LaunchPermission().withUserId(uid));
	        	} else {
					for (CreateVolumePermission l: volumePermissions) { if (l.getUserId() != null && l.getUserId().equals(uid)) return; }
					volumePermissions.add(new CreateVolumePermission().withUserId(uid));
	        	}
					
				updateList();				
			}
		});        
        
        Button buttonRemove = (Button)findViewById(R.id.buttonRemove);
        buttonRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText userid = (EditText) findViewById(R.id.userID);
				String uid = userid.getEditableText().toString();
				// An empty user ID field is ignored.
				if (uid.length() == 0) return;
				
	        	if (type == 0) {
	        		// Only the first matching entry is removed and the list redrawn, and the break
	        		// stops the loop from going on over the changed list; no match leaves
	        		// everything as is.
	        		for (LaunchPermission l: launchPermissions) 
						if (l.getUserId() != null && l.getUserId().equals(uid)) { launchPermissions.remove(l); updateList(); break; }	        			
	        	} else {
	        		for (CreateVolumePermission l: volumePermissions) 
						if (l.getUserId() != null && l.getUserId().equals(uid)) { volumePermissions.remove(l); updateList(); break; }	        			
	        	}	        		
			}
		});        
	}

	/**
	 * Clears every row, then adds one text row per entry that has a user ID, so group entries such
	 * as "all" are not shown; if no entry has one, a placeholder row is added instead.
	 */
	private void updateList() {
		LinearLayout list = (LinearLayout)findViewById(R.id.SpecialPermList);
		list.removeViews(0, list.getChildCount());
		boolean found = false;
		
    	if (type == 0) {
			for (LaunchPermission l: launchPermissions)
				if (l.getUserId() != null) { list.addView(Util.createTextView(this, l.getUserId())); found = true;  }	        			
    	}  else {
    		for (CreateVolumePermission l: volumePermissions) 
				if (l.getUserId() != null) { list.addView(Util.createTextView(this, l.getUserId())); found = true; }	        			
    	}
    	if (!found) list.addView(Util.createTextView(this, "No special permissions granted"));
		
	}

	/**
	 * Public hides the scroll view and both special-permission views, private shows them; the
	 * account list itself is kept and still sent on OK either way.
	 */
	private void updateVisibility(boolean pub) {
		if (pub) {
			findViewById(R.id.scrollView1).setVisibility(View.GONE);
			findViewById(R.id.SpecialPerm).setVisibility(View.GONE);
			findViewById(R.id.SpecialPermEd).setVisibility(View.GONE);
		} else {
			findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
			findViewById(R.id.SpecialPerm).setVisibility(View.VISIBLE);
			findViewById(R.id.SpecialPermEd).setVisibility(View.VISIBLE);
		}
	}	
}
