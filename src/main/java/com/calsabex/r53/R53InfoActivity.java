/*
 * Shows the details of one hosted zone, whose id comes in the launching intent's extras.
 * updateData fetches the zone with GetHostedZone and builds two strings: name, id and comment in
 * message, and the delegation set's name servers in nameServers. updateUI writes both into the
 * reused instance-edit layout.
 */
package com.calsabex.r53;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.services.route53.AmazonRoute53Client;
import com.amazonaws.services.route53.model.GetHostedZoneRequest;
import com.amazonaws.services.route53.model.GetHostedZoneResult;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;


public class R53InfoActivity extends AbstractActivity {	
	
	String message;
	String nameServers;
	String id=null;
	String type=null;
	
	@Override
	public void onResume() {
		super.onResume();
		TextView caption = (TextView)findViewById(R.id.InstanceEditCaption);
		
        id = getIntent().getExtras().getString("id");
        // R53Activity's details button passes only "id", so type is null there and the caption is
        // set.
        type = getIntent().getExtras().getString("type");
        if (type==null)
        	caption.setText("Hosted Zone "+id+" details");
        
 		// The second caption stays hidden until updateUI shows it again, relabelled "Delegation
 		// Set".
 		findViewById(R.id.InstanceEditTagsCaption).setVisibility(View.GONE);
		updateDataInstances();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.ec2_instance_edit);
	}	
	
	@Override
	protected void updateData() {
		AmazonRoute53Client client = AWSAndroidDemo.clientManager.r53();
		message="";
		GetHostedZoneResult res=client.getHostedZone(new GetHostedZoneRequest(id));
		message += "Domain Name: "+res.getHostedZone().getName()+"\n";
		message += "Hosted Zone ID: "+res.getHostedZone().getId().replace("/hostedzone/", "")+"\n";
		message += "Comment: "+res.getHostedZone().getConfig().getComment()+"\n";
		nameServers="";
		// Each name server goes on its own line.
		for(String n:res.getDelegationSet().getNameServers()) {
			nameServers += n+"\n";
		}
	}

	@Override
	protected void wireButtons() {
	}

	@Override
	protected void updateUI() {
		TextView details = (TextView)findViewById(R.id.InstanceEditDetails);
		findViewById(R.id.InstanceEditTagsCaption).setVisibility(View.VISIBLE);		
		((TextView)findViewById(R.id.InstanceEditTagsCaption)).setText("Delegation Set");
		((TextView)findViewById(R.id.InstanceEditTagsDetails)).setText(nameServers);
        details.setText(message);
	}
}
