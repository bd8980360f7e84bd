/*
 * Shows the account's EBS volumes as one pane of an EC2Activity and runs volume actions from that
 * pane. UpdateModel adds a row per volume from describeVolumes, UpdateUI sets which buttons a
 * checked row enables, and InitUI wires the buttons to dialogs, to confirm actions or to other
 * activities. onCreateDialog builds the create, attach and snapshot dialogs, and onPrepareDialog
 * refills the attach and snapshot spinners from fresh describe calls before each show. Other code
 * reads the table by column position: 2 is the volume id, 6 the zone and 7 the state.
 */
package com.calsabex.ec2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.ec2.model.AttachVolumeRequest;
import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.DeleteVolumeRequest;
import com.amazonaws.services.ec2.model.DescribeAvailabilityZonesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.DetachVolumeRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.Volume;
import com.amazonaws.services.ec2.model.VolumeAttachment;
import com.calsabex.R;
import com.calsabex.Table;
import com.calsabex.Util;
import com.calsabex.cwatch.CloudWatchActivity;

import java.util.ArrayList;
import java.util.List;

final class VolumeFragment extends EC2Activity.EC2Fragment {
	/**
	 * Owning activity, used for views, dialogs, the confirm fields and the refresh through
	 * updateDataInstances.
	 */
	private final EC2Activity act;
	private Table volumesTable;
	/**
	 * Read only by the create-volume Ok handler while the snapshot pane is visible; nothing in
	 * this class assigns it.
	 */
	public Table snapshotsTable;

	VolumeFragment(EC2Activity act) {
		// EC2Fragment is an inner class of EC2Activity, so its constructor is called on the
		// enclosing instance act; the toggle button then selects the same pane id.
		act.super(R.id.ec2_volumes_pane);
		this.act = act;
	    ToggleButton volumesButton = this.act.findViewById(R.id.ec2_volumes_button);
	    volumesButton.setOnClickListener(act.new OnPaneSelectListener(volumesButton, R.id.ec2_volumes_pane));
	    // Columns 3 and 5, counted the way getChecked counts where 2 is the volume id, are the
	    // capacity and the creation time.
	    this.volumesTable =
				new Table(this.act, R.id.volumesTableLayout,
						new Pair<>(3, Table.SortingType.INT),
						new Pair<>(5, Table.SortingType.DATE));
	}

	@Override
    public void UpdateModel() {
	    // Rows are only added here; nothing in this method removes old ones.
	    DescribeVolumesResult describeResult = this.client.describeVolumes();
	    List<Volume> volumes = describeResult.getVolumes();
	    for(Volume v : volumes) {
	    	String name = "";
	    	List<Tag> tags = v.getTags();
	    	if(tags != null) {
		    	for(Tag t : tags) {
		    		// The last tag keyed "Name" wins; a volume with no tags keeps the empty name.
		    		if(t.getKey().equals("Name"))
		    			name = t.getValue();
		    	}
	    	}
	    	String volumeId = v.getVolumeId();
	    	// A size of 8 gives "8GiB".
	    	String capacity = v.getSize().toString() + "GiB";
	    	String snapshotId = v.getSnapshotId();
	    	String created = v.getCreateTime().toGMTString();
	    	String zone = v.getAvailabilityZone();
	    	String status = v.getState();
	    	String attachmentInfo = "";
	    	List<VolumeAttachment> attachments = v.getAttachments();
	    	// One attachment of volume vol-b to instance i-a gives "i-a:vol-b(attached) " with a
	    	// trailing space; no attachments leave the text empty.
	    	for(VolumeAttachment attachment : attachments) {
	        	attachmentInfo += attachment.getInstanceId() + ":" + attachment.getVolumeId() + 
	        		"(" + attachment.getState() + ") ";
	    	}
	    	// This argument order fixes the column indices that the handlers and UpdateUI read.
	    	volumesTable.AddRow(name,volumeId,capacity,snapshotId,created,zone,status,attachmentInfo);
	    }
	}

	@Override
	public void InitUI() {
	    Button ec2_volume_create_button = this.act.findViewById(R.id.ec2_volume_create_button);
	    // Create, attach and snapshot open their dialogs by layout id, the same ids onCreateDialog
	    // and onPrepareDialog switch on.
	    ec2_volume_create_button.setOnClickListener(new Util.OnClickDialogAction(act, R.layout.ec2_volume_create));

	    Button ec2_volume_delete_button = this.act.findViewById(R.id.ec2_volume_delete_button);
	    ec2_volume_delete_button.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		act.unconfirmedDescr = "delete volume";
	    		// The action is bound to the volumes table layout; elAction takes one row, sets
	    		// the message for a failure and deletes the volume whose id is in column 2.
	    		act.unconfirmed = act.new onOkTableAction(R.id.volumesTableLayout) {
					void elAction(TableRow tr) {
						errorDescription = "Error deleting volume";
						String id = volumesTable.getChecked(tr,2);
						DeleteVolumeRequest req= new DeleteVolumeRequest();
						req.setVolumeId(id);
						client.deleteVolume(req);
					}
				};
				act.showDialog(R.layout.confirm);
			}
		});

	    Button ec2_volume_attach_button = this.act.findViewById(R.id.ec2_volume_attach_button);
	    ec2_volume_attach_button.setOnClickListener(new Util.OnClickDialogAction(act, R.layout.ec2_volume_attach));

	    Button ec2_volume_detach_button = this.act.findViewById(R.id.ec2_volume_detach_button);
	    ec2_volume_detach_button.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		act.unconfirmedDescr = "detach volume";
	    		act.unconfirmed = act.new onOkTableAction(R.id.volumesTableLayout) {
					void elAction(TableRow tr) {
						errorDescription = "Error detaching volume";
						String id = volumesTable.getChecked(tr,2);
						client.detachVolume(new DetachVolumeRequest()
							.withVolumeId(id));
					}
				};
				act.showDialog(R.layout.confirm);
			}
		});

	    Button ec2_volume_snapshot_button = this.act.findViewById(R.id.ec2_volume_snapshot_button);
	    ec2_volume_snapshot_button.setOnClickListener(new Util.OnClickDialogAction(act, R.layout.ec2_volume_snapshot));

	    Button ec2_volume_tags_button = this.act.findViewById(R.id.ec2_volume_tags_button);
	    ec2_volume_tags_button.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		Intent intent = new Intent(act, TagsActivity.class);
	    		// Both pass the checked volume id as the "id" extra, which TagsActivity reads as
	    		// the resource whose tags it shows.
	    		intent.putExtra("id", volumesTable.getChecked(2));
	    		act.startActivity(intent);
			}
		});

	    Button ec2_volume_cw_button = this.act.findViewById(R.id.ec2_volume_cw_button);
	    ec2_volume_cw_button.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		Intent intent = new Intent(act, CloudWatchActivity.class);
	    		intent.putExtra("id", volumesTable.getChecked(2));
	    		act.startActivity(intent);
	    	}
	    });
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		if (id == R.layout.ec2_volume_attach) {
			// Zone of the checked volume, column 6; only instances whose placement zone equals
			// this string are offered.
			String myZone = volumesTable.getChecked(6);
			List<String> items = new ArrayList<>();
			// A fresh describeInstances runs on every show of the dialog, so the list follows the
			// current checked volume.
			DescribeInstancesResult describeResult = this.client.describeInstances();
			List<Reservation> reservations = describeResult.getReservations();
			// only instances in the volume's availability zone can attach it
			for(Reservation r : reservations) {
				List<Instance> instances = r.getInstances();
				for(Instance i : instances ){
					if(i.getPlacement().getAvailabilityZone().equals(myZone)) {
						items.add(i.getInstanceId());
					}
				}
			}
			Spinner spinner = ((AlertDialog)dialog).findViewById(R.id.spinnerInstance);
			ArrayAdapter<String> adapter = new ArrayAdapter<>(act,
					R.layout.spinner_item,items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setClickable(true);
		}

		if (id == R.layout.ec2_volume_snapshot) {
			List<String> items = new ArrayList<>();
			// Every volume is listed, not only the checked one; the checked one is just
			// preselected.
			DescribeVolumesResult describeResult = this.client.describeVolumes();
			List<Volume> volumes = describeResult.getVolumes();
			int index = 0; int position = -1;
			String volumeId = null;
			// A volume is preselected only while the volumes pane is visible, and the first
			// checked row found is the one used.
			if(act.findViewById(R.id.ec2_volumes_pane).getVisibility() == View.VISIBLE) {
				TableLayout tab = act.findViewById(R.id.volumesTableLayout);
				for(int i = 1 ; i < tab.getChildCount() ; i++){
					TableRow tr = (TableRow) tab.getChildAt(i);
					if(volumesTable.isChecked(tr)) {
						volumeId = volumesTable.getChecked(tr,2);
						break;
					}
				}
			}
			// position becomes the index of the matching id; if the checked volume is the third in
			// the list, position is 2.
			for(Volume v : volumes) {
				items.add(v.getVolumeId());
				if(volumeId != null && volumeId.equals(v.getVolumeId()))
					position = index;
				index++;
			}
			Spinner spinner = ((AlertDialog)dialog).findViewById(R.id.createSnapshotVolume);
			ArrayAdapter<String> adapter = new ArrayAdapter<>(act,
					R.layout.spinner_item,items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setClickable(true);
			// -1 means no checked volume was found in the list, and the spinner keeps its default
			// selection.
			if(position != -1)
				spinner.setSelection(position);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // One builder per call, with Cancel set before the branch so each of the three dialogs has
        // it; any other id returns null.
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
       	builder.setNegativeButton("Cancel",
               	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
       	if (id == R.layout.ec2_volume_snapshot) {
       		LayoutInflater inflater = (LayoutInflater) act
       				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       		View layout = inflater.inflate(id, null);
       		builder.setView(layout);
      		builder.setPositiveButton("Ok",
                	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	CreateSnapshotRequest req = new CreateSnapshotRequest();
                    	EditText descriptionEdit = layout.findViewById(R.id.createSnapshotDescription);
                    	Spinner spinner = layout.findViewById(R.id.createSnapshotVolume);
        				try {
        					// Inside the try, so an empty volume list, where there is no selected
        					// item, ends in the error toast.
        					req.setVolumeId(spinner.getSelectedItem().toString());
        					req.setDescription(descriptionEdit.getText().toString());
        					client.createSnapshot(req);
        					act.updateDataInstances();
        					dialog.dismiss();
        				} catch (Exception ex) {
            	            Toast.makeText(
            	            		act,
            	            		"Error creating snapshot " +
            	            		ex.getMessage(),
            	                    Toast.LENGTH_LONG).show();
            	        }
                    };
                });
      		dialog = builder.create();
       	} else if (id == R.layout.ec2_volume_create) {
       		LayoutInflater inflater = (LayoutInflater) act
       				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       		View layout = inflater.inflate(id, null);
       		builder.setView(layout);
       		// The zone list is fetched when this dialog is built, not on each show.
       		DescribeAvailabilityZonesResult azres = this.client.describeAvailabilityZones();
       		List<AvailabilityZone> zones = azres.getAvailabilityZones();
       		List<String> zoneNames = new ArrayList<>();
       		for(AvailabilityZone zone : zones) {
       			zoneNames.add(zone.getZoneName());
       		}
       		Spinner spinner = layout.findViewById(R.id.spinnerAZone);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(act,
                    R.layout.spinner_item,zoneNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setClickable(true);
       		builder.setPositiveButton("Ok",
                	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	CreateVolumeRequest req = new CreateVolumeRequest();
	                    String size = ((EditText) layout.findViewById(R.id.editVolSize)).getText().toString();
	                    Spinner spinner = layout.findViewById(R.id.spinnerAZone);
	                    // The zone is read before the try, while the size is parsed inside it.
	                    req.setAvailabilityZone(spinner.getSelectedItem().toString());
	                    // a volume created while the snapshot pane is shown starts from the checked snapshot
	                    if(act.findViewById(R.id.ec2_snapshot_pane).getVisibility() == View.VISIBLE) {
	                		req.setSnapshotId(snapshotsTable.getChecked(2));
	                    }
        				try {
        					// Empty or non-numeric text makes Integer.valueOf throw, which the
        					// catch turns into a toast, and no request is sent.
        					req.setSize(Integer.valueOf(size));
        					client.createVolume(req);
        				    act.updateDataInstances();
        					dialog.dismiss();
        				} catch (Exception ex) {
            	            Toast.makeText(
            	            		act,
            	            		"Error creating volume " +
            	            		ex.getMessage(),
            	                    Toast.LENGTH_LONG).show();
            	        }
                    }
                });
       		dialog = builder.create();
		} else if (id == R.layout.ec2_volume_attach) {
       		LayoutInflater inflater = (LayoutInflater) act
       				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       		View layout = inflater.inflate(id, null);
       		builder.setView(layout);
       		builder.setPositiveButton("Ok",
                	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	AttachVolumeRequest req = new AttachVolumeRequest();
	                    String device =  ((EditText) layout.findViewById(R.id.editDevice)).getText().toString();
	                    Spinner spinner = (Spinner) layout.findViewById(R.id.spinnerInstance);
	                    // The volume id is read from the checked row at click time, so it matches
	                    // the row whose zone onPrepareDialog used to list instances.
	                    req.setVolumeId(volumesTable.getChecked(2));
	                    req.setDevice(device);
        				try {
        					// An empty instance list has no selected item, so this throws inside
        					// the try and ends in the error toast.
        					req.setInstanceId(spinner.getSelectedItem().toString());
        					client.attachVolume(req);
        				    act.updateDataInstances();
        					dialog.dismiss();
        				} catch (Exception ex) {
            	            Toast.makeText(
            	            		act,
            	            		"Error attaching volume " +
            	            		ex.getMessage(),
            	                    Toast.LENGTH_LONG).show();
            	        }
                    }
                });
       		dialog = builder.create();
       	}
       	
       	return dialog;
    }

	@Override
	public void UpdateUI() {
		Table.CheckBoxListener listener = new Table.CheckBoxListener();
		// Each button listed here is enabled for exactly one checked row; onOneChanged below then
		// narrows attach, delete and detach by state.
		listener.enableOnOne.add(act.findViewById(R.id.ec2_volume_attach_button));
		listener.enableOnOne.add(act.findViewById(R.id.ec2_volume_delete_button));
		listener.enableOnOne.add(act.findViewById(R.id.ec2_volume_detach_button));
		listener.enableOnOne.add(act.findViewById(R.id.ec2_volume_force_button));
		listener.enableOnOne.add(act.findViewById(R.id.ec2_volume_tags_button));
		listener.enableOnOne.add(act.findViewById(R.id.ec2_volume_snapshot_button));
		listener.enableOnOne.add(act.findViewById(R.id.ec2_volume_cw_button));
        listener.onOneChanged = new Table.CheckBoxListener.onOneSelectionChanged() {
			@Override
			public void Action(TableRow tr, int count) {
	            // Example: a row in state "in-use" enables detach and disables attach and delete;
	            // "available" does the reverse; any other state, such as "creating", disables all
	            // three.
	            if(tr != null && count == 1) {
	            	String state = volumesTable.getChecked(tr,7);
	            	boolean inuse = state.equals("in-use");
	            	boolean available = state.equals("available") ;
	            	act.findViewById(R.id.ec2_volume_attach_button).setEnabled(available);
	            	act.findViewById(R.id.ec2_volume_delete_button).setEnabled(available);
	            	act.findViewById(R.id.ec2_volume_detach_button).setEnabled(inuse);
	            }
			}
		};
		listener.initState();
		volumesTable.tcheck=listener;
		volumesTable.UpdateUI();
	}
}
