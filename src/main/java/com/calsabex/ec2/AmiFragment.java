/*
 * Runs the machine-image pane of the EC2 screen. UpdateModel builds a DescribeImagesRequest from
 * the filter spinner, the platform spinner and the search box, then appends one row per returned
 * image to amisTable. UpdateUI attaches a checkbox listener that enables the action buttons
 * according to the selection, and InitUI fills the spinners and binds the buttons. Edit, launch,
 * tags and permissions start other activities with the checked image's id. Deregistration is
 * deferred through the activity's confirm dialog, and onCreateDialog builds a create-image dialog
 * for the instance checked in instancesTable.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazonaws.services.ec2.model.CreateImageRequest;
import com.amazonaws.services.ec2.model.DeregisterImageRequest;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Image;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.R;
import com.calsabex.Table;

import java.util.ArrayList;
import java.util.List;

final class AmiFragment extends EC2Activity.EC2Fragment {
	/**
	 * Instance table whose checked row gives the instance id for the create-image dialog; this
	 * class never assigns it, so it has to be set before that dialog's Ok is pressed.
	 */
	public Table instancesTable;
	private final EC2Activity act;
	private Table amisTable;
	/**
	 * Passes the pane id to the EC2Fragment constructor, makes the AMI toggle select this pane,
	 * and binds the Table to the AMI layout with sort modes for columns 1 and 3.
	 */
	AmiFragment(EC2Activity _act){
		_act.super(R.id.ec2_ami_pane);
		act = _act;
		ToggleButton amiButton = (ToggleButton) act.findViewById(R.id.ec2_ami_button);
		amiButton.setOnClickListener(_act.new OnPaneSelectListener(amiButton, R.id.ec2_ami_pane));
		amisTable = new Table(act, R.id.amisTableLayout, new Pair<Integer, Table.SortingType>(1,
				Table.SortingType.STRINGLONG), new Pair<Integer, Table.SortingType>(3, Table.SortingType.STRINGLONG));
	}
	@Override
	public void UpdateModel() {
		// Filters added with withFilters accumulate on the request, and EC2 returns only images
		// matching all of them, so the category, platform, image-type and search filters combine
		// with AND.
		DescribeImagesRequest req = new DescribeImagesRequest();
		Spinner ec2_ami_filter = (Spinner) act.findViewById(R.id.ec2_ami_filter);
		String filter = ec2_ami_filter.getSelectedItem().toString();
		// Each spinner entry picks one restriction; "All Images" has no branch, so it adds none
		// and only the filters below apply.
		if (filter.equals("Owned by me")) {
			req.withOwners(EC2Activity.GetMyID());
		} else if (filter.equals("Amazon Quick-start Images")) {
			// A fixed list of image ids is requested instead of a filter.
			String[] list = { "ami-31814f58", "ami-1b814f72", "ami-3ddb1954", "ami-31d41658", "ami-3d599754",
					"ami-ab844dc2", "ami-fbf93092", "ami-fdf93094", "ami-13f9307a", "ami-17f9307e", "ami-e4a7558d",
					"ami-0da96764", "ami-c7d81aae", "ami-33a96b5a" };
			req.withImageIds(list);
		} else if (filter.equals("Amazon Images")) {
			req.withFilters(new Filter().withName("owner-alias").withValues("amazon"));
		} else if (filter.equals("Public Images")) {
			req.withFilters(new Filter().withName("is-public").withValues("true"));
		} else if (filter.equals("Private Images")) {
			req.withFilters(new Filter().withName("is-public").withValues("false"));
		} else if (filter.equals("EBS Images")) {
			req.withFilters(new Filter().withName("root-device-type").withValues("ebs"));
		} else if (filter.equals("Instance-Store Images")) {
			req.withFilters(new Filter().withName("root-device-type").withValues("instance-store"));
		} else if (filter.equals("32-bit Images")) {
			req.withFilters(new Filter().withName("architecture").withValues("i386"));
		} else if (filter.equals("64-bit Images")) {
			req.withFilters(new Filter().withName("architecture").withValues("x86_64"));
		}
		Spinner ec2_ami_platform = (Spinner) act.findViewById(R.id.ec2_ami_platform);
		String platform = ec2_ami_platform.getSelectedItem().toString();
		// Distributions without a platform value of their own are matched by a wildcard on the
		// manifest location; Windows and Amazon Linux use the platform filter.
		if (!platform.equals("All Platforms")) {
			if (platform.equals("Amazon Linux")) {
				req.withFilters(new Filter().withName("platform").withValues("Amazon Linux"));
			} else if (platform.equals("Cent OS")) {
				req.withFilters(new Filter().withName("manifest-location").withValues("*CentOS*"));
			} else if (platform.equals("Debian")) {
				req.withFilters(new Filter().withName("manifest-location").withValues("*debian*"));
			} else if (platform.equals("Fedora")) {
				req.withFilters(new Filter().withName("manifest-location").withValues("*fedora*"));
			} else if (platform.equals("Gentoo")) {
				req.withFilters(new Filter().withName("manifest-location").withValues("*gentoo*"));
			} else if (platform.equals("OpenSolaris")) {
				req.withFilters(new Filter().withName("manifest-location").withValues("*opensolaris*"));
			} else if (platform.equals("OpenSUSE")) {
				req.withFilters(new Filter().withName("manifest-location").withValues("*OpenSUSE*"));
			} else if (platform.equals("Red Hat")) {
				req.withFilters(new Filter().withName("manifest-location").withValues("*redhat*"));
			} else if (platform.equals("SUSE Linux")) {
				req.withFilters(new Filter().withName("manifest-location").withValues("*sles*"));
			} else if (platform.equals("Ubuntu")) {
				req.withFilters(new Filter().withName("manifest-location").withValues("*ubuntu*"));
			} else if (platform.equals("Windows")) {
				req.withFilters(new Filter().withName("platform").withValues("windows"));
			}
		}
		// Always limits the results to machine images, leaving out kernel and ramdisk images.
		req.withFilters(new Filter("image-type").withValues("machine"));
		EditText ec2_ami_search = (EditText) act.findViewById(R.id.ec2_ami_search);
		String pattern = ec2_ami_search.getEditableText().toString();
		// Typed text is matched anywhere in the manifest location, so "web" becomes *web*; an
		// empty box adds nothing.
		if (pattern != null && pattern.length() > 0)
			req.withFilters(new Filter().withName("manifest-location").withValues("*" + pattern + "*"));

		// AddRow appends rows, and nothing in this method clears rows left from an earlier call.
		for (Image i : client.describeImages(req).getImages()) {
			String name = i.getName();
			platform = i.getPlatform();
			String des = i.getDescription();
			// A description, when present, replaces the name in the first column; a missing name
			// shows as an empty string.
			if (des != null)
				name = des;
			// Images with no platform value are listed as "Other Linux".
			if (platform == null)
				platform = "Other Linux";
			// Joins the device name and type, for example "/dev/sda1 (ebs)".
			String rootDevice = i.getRootDeviceName() + " (" + i.getRootDeviceType() + ")";
			// The column order matters to the constructor's sort settings and to the getChecked
			// column numbers used elsewhere in this class.
			amisTable.AddRow(new String[] { (name == null) ? "" : name, i.getImageId(), i.getImageLocation(),
					i.getOwnerId(), i.getPublic() ? "Public" : "Private", i.getState(), platform, rootDevice,
					i.getVirtualizationType() });

		}
	}
	@Override
	public void InitUI() {
		Button ec2_ami_edit_button = (Button) act.findViewById(R.id.ec2_ami_edit_button);
		// Edit, launch, tags and permissions each pass column 2 of the checked row as the "id"
		// extra to the activity they start.
		ec2_ami_edit_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(act, EditAMIActivity.class);
				intent.putExtra("id", amisTable.getChecked(2));
				act.startActivity(intent);
			}
		});
		Button ec2_ami_create_instance_button = (Button) act.findViewById(R.id.ec2_ami_create_instance_button);
		ec2_ami_create_instance_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(act, InstanceCreateActivity.class);
				intent.putExtra("id", amisTable.getChecked(2));
				act.startActivity(intent);
			}
		});
		Button ec2_ami_tags_button = (Button) act.findViewById(R.id.ec2_ami_tags_button);
		ec2_ami_tags_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(act, TagsActivity.class);
				intent.putExtra("id", amisTable.getChecked(2));
				act.startActivity(intent);
			}
		});
		Button ec2_ami_perm_button = (Button) act.findViewById(R.id.ec2_ami_perm_button);
		ec2_ami_perm_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(act, EditPermissionsActivity.class);
				intent.putExtra("id", amisTable.getChecked(2));
				intent.putExtra("type", 0);
				act.startActivity(intent);
			}
		});
		Spinner ec2_ami_filter = (Spinner) act.findViewById(R.id.ec2_ami_filter);
		List<String> filters = new ArrayList<String>();
		filters.add("Owned by me");
		filters.add("Amazon Quick-start Images");
		filters.add("Amazon Images");
		filters.add("All Images");
		filters.add("Public Images");
		filters.add("Private Images");
		filters.add("EBS Images");
		filters.add("Instance-Store Images");
		filters.add("32-bit Images");
		filters.add("64-bit Images");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, R.layout.spinner_item, filters);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ec2_ami_filter.setAdapter(adapter);
		ec2_ami_filter.setClickable(true);
		// A new selection in either spinner triggers a reload through the activity, so the list
		// follows the spinners without a separate refresh.
		ec2_ami_filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				act.updateDataInstances();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		Spinner ec2_ami_platform = (Spinner) act.findViewById(R.id.ec2_ami_platform);
		List<String> platforms = new ArrayList<String>();
		platforms.add("All Platforms");
		platforms.add("Cent OS");
		platforms.add("Debian");
		platforms.add("Fedora");
		platforms.add("Gentoo");
		platforms.add("OpenSolaris");
		platforms.add("OpenSUSE");
		platforms.add("Red Hat");
		platforms.add("SUSE Linux");
		platforms.add("Ubuntu");
		platforms.add("Windows");
		ArrayAdapter<String> platformAdapter = new ArrayAdapter<String>(act, R.layout.spinner_item, platforms);
		platformAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ec2_ami_platform.setAdapter(platformAdapter);
		ec2_ami_platform.setClickable(true);
		ec2_ami_platform.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				act.updateDataInstances();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		Button ec2_ami_delete_button = (Button) act.findViewById(R.id.ec2_ami_delete_button);
		ec2_ami_delete_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing is deregistered on click: a description and an action are stored on the
				// activity and the confirm dialog is shown. elAction runs later with a table row
				// and reads the image id from column 2 of that row.
				act.unconfirmedDescr = "de-register AMI";
				act.unconfirmed = act.new onOkTableAction(R.id.amisTableLayout) {
					@Override
					void elAction(TableRow tr) {
						errorDescription = "Error de-registering AMI";
						final String id = amisTable.getChecked(tr, 2);
						client.deregisterImage(new DeregisterImageRequest().withImageId(id));
					}
				};
				act.showDialog(R.layout.confirm);
			}
		});
	}
	@Override
	public Dialog onCreateDialog(int id) {
		// Only the create-image layout is built here; any other id yields null.
		Dialog dialog = null;
		if (id == R.layout.ec2_ami_create) {
			LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent because the view is handed to the AlertDialog builder.
			final View layout = inflater.inflate(id, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setView(layout);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EditText name = (EditText) layout.findViewById(R.id.createAmiName);
					EditText descr = (EditText) layout.findViewById(R.id.createAmiDescription);
					CreateImageRequest req = new CreateImageRequest();
					req.setName(name.getText().toString());
					req.setDescription(descr.getText().toString());
					// The new image is made from the instance checked in instancesTable, not from
					// anything in the AMI table.
					req.setInstanceId(instancesTable.getChecked(2));
					try {
						// The reload and the dismiss run only if createImage returns; on an
						// exception the error text is shown in a long toast instead.
						AWSAndroidDemo.clientManager.ec2().createImage(req);
						act.updateDataInstances();
						dialog.dismiss();
					} catch (Exception e) {
						Toast.makeText(act, "Error creating AMI " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
			dialog = builder.create();
		}
		return dialog;
	}
	@Override
	public void UpdateUI() {
		// A new listener is built on every UpdateUI call, and it ties the five action buttons to a
		// single checked row.
		Table.CheckBoxListener tc = new Table.CheckBoxListener();
		tc.enableOnOne.add(act.findViewById(R.id.ec2_ami_edit_button));
		tc.enableOnOne.add(act.findViewById(R.id.ec2_ami_delete_button));
		tc.enableOnOne.add(act.findViewById(R.id.ec2_ami_perm_button));
		tc.enableOnOne.add(act.findViewById(R.id.ec2_ami_tags_button));
		tc.enableOnOne.add(act.findViewById(R.id.ec2_ami_create_instance_button));
		tc.onOneChanged = new Table.CheckBoxListener.onOneSelectionChanged() {
			@Override
			public void Action(TableRow tr, int count) {
				// With exactly one row checked, delete and permissions stay enabled only when
				// column 4 of that row equals the user's account id. Images owned by others can
				// still be launched, edited or tagged, but not deregistered or given new
				// permissions from here.
				if (tr != null) {
					if (count == 1) {
						String oid = amisTable.getChecked(tr, 4);
						boolean mine = oid.equals(EC2Activity.myid);
						act.findViewById(R.id.ec2_ami_delete_button).setEnabled(mine);
						act.findViewById(R.id.ec2_ami_perm_button).setEnabled(mine);
					}
				}
			}
		};
		// State is set up before the listener is attached to the table and the table is refreshed.
		tc.initState();
		amisTable.tcheck = tc;
		amisTable.UpdateUI();
	}
}
