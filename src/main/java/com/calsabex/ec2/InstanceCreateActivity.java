/*
 * Lets the user launch EC2 instances from an image whose id arrives as the "id" intent extra. Each
 * onResume rebuilds the layout and fills four spinners (zone, key pair, instance type, security
 * group) from live EC2 calls and the InstanceType enum; a client error there shows a toast and
 * closes the screen. Ok builds a RunInstancesRequest from the spinners and text fields, launches,
 * tags every returned instance with the entered name, then finishes. Any failure on Ok leaves the
 * screen open with a toast.
 */
package com.calsabex.ec2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceType;
import com.amazonaws.services.ec2.model.KeyPairInfo;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.Tag;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class InstanceCreateActivity extends Activity {

	Intent intent = null;
	
	@Override	
	public void onResume() {
		super.onResume();
		// Setup happens in onResume, so each return to the screen re-inflates the layout and
		// re-queries EC2, which resets the form.
		setContentView(R.layout.instance_create);
		intent = getIntent();
		
		try {
			AmazonEC2Client client = AWSAndroidDemo.clientManager.ec2();
			
			List<AvailabilityZone> zones = client.describeAvailabilityZones().getAvailabilityZones();
			List<String> zoneNames = new ArrayList<String>();
			for (AvailabilityZone zone: zones)
				zoneNames.add(zone.getZoneName());
			Spinner zoneSpinner = (Spinner) findViewById(R.id.createInstancePlacement);
			ArrayAdapter<String> zoneAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, zoneNames);
			zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			zoneSpinner.setAdapter(zoneAdapter);
			zoneSpinner.setClickable(true);
			
			List<KeyPairInfo> keys = client.describeKeyPairs().getKeyPairs();
			List<String> keyNames = new ArrayList<String>();
			for (KeyPairInfo k: keys)
				keyNames.add(k.getKeyName());
			Spinner keySpinner = (Spinner) findViewById(R.id.createInstanceKey);
			ArrayAdapter<String> keyAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, keyNames);
			keyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			keySpinner.setAdapter(keyAdapter);
			keySpinner.setClickable(true);
			
			List<String> typeNames = new ArrayList<String>();
			// Type choices come from the SDK enum rather than from EC2, and their toString strings
			// are sent as the instance type.
			for (InstanceType type: InstanceType.values())
				typeNames.add(type.toString());
			Spinner typeSpinner = (Spinner) findViewById(R.id.createInstanceType);
			ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, typeNames);
			typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(typeAdapter);
			typeSpinner.setClickable(true);
			
			List<SecurityGroup> sgroups = client.describeSecurityGroups().getSecurityGroups();
			List<String> groupNames = new ArrayList<String>();
			for (SecurityGroup group: sgroups)
				groupNames.add(group.getGroupName());
			Spinner securitySpinner = (Spinner) findViewById(R.id.createInstanceSecurity);
			ArrayAdapter<String> securityAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, groupNames);
			securityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			securitySpinner.setAdapter(securityAdapter);
			securitySpinner.setClickable(true);
			
			Button buttonOk = (Button) findViewById(R.id.buttonOk);
			buttonOk.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					try {
						AmazonEC2Client client = AWSAndroidDemo.clientManager.ec2();
						// The image id is read from the launching intent at click time.
						String id = getIntent().getStringExtra("id");
						RunInstancesRequest req = new RunInstancesRequest().withImageId(id);
						EditText et = (EditText) findViewById(R.id.createInstanceName);
						String name = et.getEditableText().toString();
						Spinner st = (Spinner) findViewById(R.id.createInstanceType);
						// Each spinner value is added only when an item is selected, so an empty
						// list leaves that field out of the request.
						if (st.getSelectedItem() != null)
							req.withInstanceType(st.getSelectedItem().toString());
						Spinner sk = (Spinner) findViewById(R.id.createInstanceKey);
						if (sk.getSelectedItem() != null)
							req.withKeyName(sk.getSelectedItem().toString());
						Spinner ss = (Spinner) findViewById(R.id.createInstanceSecurity);
						if (ss.getSelectedItem() != null)
							req.withSecurityGroups(ss.getSelectedItem().toString());
						Spinner sp = (Spinner) findViewById(R.id.createInstancePlacement);
						if (sp.getSelectedItem() != null)
							req.withPlacement(new Placement().withAvailabilityZone(sp.getSelectedItem().toString()));
						et = (EditText) findViewById(R.id.createInstanceUdata);
						String udata = et.getEditableText().toString();
						// EC2 takes user data base64-encoded; an empty field is sent as it is.
						req.withUserData(udata.length() > 0 ? Base64.encodeToString(udata.getBytes("UTF-8"), Base64.NO_WRAP) : udata);
						et = (EditText) findViewById(R.id.createInstanceMin);
						// Min and max are parsed from text. An empty or non-numeric entry throws
						// NumberFormatException, which the catch below turns into a toast.
						req.withMinCount(Integer.parseInt(et.getEditableText().toString()));
						et = (EditText) findViewById(R.id.createInstanceMax);
						req.withMaxCount(Integer.parseInt(et.getEditableText().toString()));
						
						RunInstancesResult res = client.runInstances(req);
						// All instances from the single reservation are tagged in one createTags
						// call; for example, a launch that starts three instances puts
						// Name=<entered text> on all three ids.
						List<Instance> instances = res.getReservation().getInstances();
						List<String> ids = new LinkedList<String>();
						for (Instance instance: instances)
							ids.add(instance.getInstanceId());
						List<Tag> tags = new LinkedList<Tag>();
						tags.add(new Tag("Name", name));
						client.createTags(new CreateTagsRequest(ids, tags));						
						// finish runs only after both launch and tagging succeed. If tagging
						// throws, the instances are already launched but the screen stays open
						// with the error toast.
						finish();
					} catch (Exception e) {
						Toast.makeText(InstanceCreateActivity.this, 
								"Error launching new instance " + e, Toast.LENGTH_LONG).show();
					}
				}
			});
			
			Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		} catch (AmazonClientException e) {
			// Only client errors from the setup calls land here; the screen closes because its
			// spinners could not be filled.
			Toast.makeText(this, "Connection error. " + e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
    public void onCreate(Bundle savedInstanceState) {
        // Layout and data are set up in onResume instead.
        super.onCreate(savedInstanceState);
    }
}
