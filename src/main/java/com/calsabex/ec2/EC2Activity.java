/*
 * Runs the EC2 console screen. When needRebuildOnRestore reports it, onResume builds the pane
 * fragments, links tables that one pane shares with another, wires the reload button and service
 * spinner, then loads data. Inner classes give panes an EC2 client and run an action over each
 * checked row of a table, then reload the data. The confirm dialog runs whatever pending action is
 * stored in unconfirmed on Ok and clears it on either button. A key-save callback writes returned
 * key material to a chosen file, and the account id is fetched once and cached in a static field.
 */
package com.calsabex.ec2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractPaneActivity;
import com.calsabex.R;
import com.calsabex.Util;

import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EC2Activity extends AbstractPaneActivity {

    /**
     * Cached account id, null until GetMyID finds a security group; being static, one value serves
     * every instance of this activity.
     */
    public static String myid=null;
    
    Map<String,Instance> instances=new HashMap<String,Instance>();
    Map<String,Instance> instancesbyid=new HashMap<String,Instance>();
    
    // Request code for saving a key file
    static int SAVEKEY=10; 	
    
    /**
     * If the account has no security groups the loop body never runs, myid stays null and the next
     * call queries EC2 again.
     */
    public static String GetMyID() {
    	if (myid==null) {
    		AmazonEC2Client client=AWSAndroidDemo.clientManager.ec2(); 
    		// The account id is taken from the owner of the first security group
    		// Only the first group's owner is used; the loop exits after one element.
    		for (SecurityGroup sg: client.describeSecurityGroups().getSecurityGroups()) {
    			myid=sg.getOwnerId();
    			break;
    		}
    		
    	}
    	return myid;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Key creation callback 
    	super.onActivityResult(requestCode, resultCode, data);    	
    	// Only a successful result for the key-save request is handled; a cancelled save or any
    	// other request code does nothing beyond the superclass call above.
    	if (requestCode==SAVEKEY && resultCode==RESULT_OK) {
    		String material=data.getStringExtra("Material");
    		String filename=data.getStringExtra("RESULT_PATH");
    		try {
	    		// append=false truncates an existing file at that path, so saving twice under one
	    		// name keeps only the newest key material.
	    		FileWriter fw = new FileWriter(filename, false);
	    		fw.write(material);
	    		fw.flush();
	    	    fw.close();
	    	    Toast.makeText(this,"Keyfile was successfully saved.", Toast.LENGTH_LONG).show();
    		} catch (Exception e) {
                // A failure from opening, writing or closing the file lands here with its message,
                // and the success toast is skipped.
                Toast.makeText(this,"Error saving key. "+e.getMessage(),Toast.LENGTH_LONG).show();
    		}
    	}
    }    

    /**
     * Binds a pane to this activity and takes an EC2 client at construction, so subclasses can use
     * client as soon as they exist.
     */
    abstract class EC2Fragment extends Fragment {
    	AmazonEC2Client client;
    	
    	public EC2Fragment(int _id) {
    		super(EC2Activity.this, _id);
    		client=AWSAndroidDemo.clientManager.ec2();
    	}
    	
    }

    
    /**
     * Runs elAction on each checked row of the table whose view id is id; subclasses supply the
     * per-row work and may set errorDescription so failures are reported.
     */
    abstract class onOkTableAction implements Util.onOkAction {
    	AmazonEC2Client client=null;
    	int id=0;
    	String errorDescription=null;
    	
    	onOkTableAction(int _id) {
    		id=_id;
    	}

    	abstract void elAction(TableRow tr);
    	
		@Override
		public void Action() {
			client=AWSAndroidDemo.clientManager.ec2();
    		TableLayout tab = (TableLayout)findViewById(id);
    		// For i=1: skip header
    		for (int i=1;i<tab.getChildCount();i++) {
    			TableRow tr=(TableRow)tab.getChildAt(i);
    			// If the first column isn't a checkbox then it's a Linearlayout encasing it.
    			View v=tr.getChildAt(0);
    			CheckBox cb = ( v instanceof CheckBox )? (CheckBox)v : (CheckBox)(((LinearLayout)v).getChildAt(0));
    			if (cb.isChecked()) {
    				// A failing row is caught here so the loop goes on to the remaining checked
    				// rows; while errorDescription is null the error is dropped with no message.
    				try {
    					elAction(tr);
    				} catch (Exception e) {
                        if (errorDescription!=null) Toast.makeText(EC2Activity.this,errorDescription+": "+e.getMessage(),Toast.LENGTH_LONG).show();
    				}
    			}
    		}
    		// Reloads once after every checked row has been tried, whether or not any of them
    		// failed.
    		updateDataInstances();
		}
    	
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Set before the panes below are built and before the data load at the end of this method.
        if (Util.globalendpoint != null)        	
        	AWSAndroidDemo.clientManager.ec2().setEndpoint(Util.globalendpoint);
        if (needRebuildOnRestore()) {
        	fragments.add(new DashboardFragment(this));
        	InstanceFragment ifr = new InstanceFragment(this); 
            fragments.add(ifr);
            fragments.add(new SGroupFragment(this));
            fragments.add(new KeyFragment(this));
            // The snapshot pane is built before the volume pane so its table exists to hand over;
            // both panes then hold a reference to the same table.
            SnapshotFragment sn=new SnapshotFragment(this); 
            VolumeFragment vf=new VolumeFragment(this);
            vf.snapshotsTable=sn.snapshotsTable;
            fragments.add(vf);
            fragments.add(sn);
        	fragments.add(new PGroupsFragment(this));
            fragments.add(new LBalanceFragment(this));
            fragments.add(new EipFragment(this));
            AmiFragment af = new AmiFragment(this); 
            // The AMI pane is given the instance pane's table in the same way.
            af.instancesTable = ifr.instancesTable;            
            fragments.add(af);
            wireButtons();
            updateDataInstances();
        }
     }
             
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.ec2instances);        
    }

    @Override
    protected void wireButtons() {
        View reload_button = findViewById(R.id.ec2_reload_button);
        reload_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateDataInstances();
            }
        });
        wireUI(R.id.ec2_service_spinner,"Amazon EC2");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The superclass gets first claim on every id; only ids it returns null for are built
        // here.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog != null) return dialog;
        switch (id) {
            // Android builds a managed dialog once per id and reuses it. The title set here is
            // for the first show; AbstractPaneActivity.onPrepareDialog sets it on later ones.
            case R.layout.confirm:{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });                
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(id, null);                
                builder.setView(layout);
                builder.setTitle("Are you sure you want to "+unconfirmedDescr+"?");
                
                // Cleared once it has been used in the title, so the description does not carry
                // over to a later request.
                unconfirmedDescr=null;
                
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs the stored action, then drops it so a later Ok cannot repeat it.
                        unconfirmed.Action();
                        unconfirmed=null;
                    }
                });
                // The builder keeps only the last negative button, so this listener replaces the
                // Cancel set above; it drops the pending action before closing.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       unconfirmed=null;
                       dialog.dismiss();
                    }
                });                
                return builder.create();
            }
        }
        // Ids that neither the superclass nor the switch handles yield no dialog.
        return null;
    }
    
}
