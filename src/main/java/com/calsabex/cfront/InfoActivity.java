/*
 * Shows the details of one CloudFront distribution as a single block of text. onResume reads the
 * distribution id from the intent extras and uses which extra is present to choose between a
 * download and a streaming distribution. updateData then fetches that distribution through the
 * shared CloudFront client and builds the text in the message field, and updateUI puts that text
 * into the details view. The screen reuses the EC2 instance-edit layout and hides that layout's
 * tags caption.
 */
package com.calsabex.cfront;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.services.cloudfront.AmazonCloudFrontClient;
import com.amazonaws.services.cloudfront.model.CustomOrigin;
import com.amazonaws.services.cloudfront.model.Distribution;
import com.amazonaws.services.cloudfront.model.GetDistributionRequest;
import com.amazonaws.services.cloudfront.model.GetDistributionResult;
import com.amazonaws.services.cloudfront.model.GetStreamingDistributionRequest;
import com.amazonaws.services.cloudfront.model.GetStreamingDistributionResult;
import com.amazonaws.services.cloudfront.model.StreamingDistribution;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Util;

public class InfoActivity extends AbstractActivity {
	
	/**
	 * onResume sets type to "Download" or "Streaming"; updateData branches on it and also prints
	 * it as the delivery method. message holds the text that updateData builds and updateUI shows.
	 */
	String id=null, type=null, message;
	
	
	public void onResume(){
		super.onResume();
		
		TextView caption = (TextView) findViewById(R.id.InstanceEditCaption);
			
		// The "id" extra means a download distribution; when it is absent, the "strid" extra is
		// read as a streaming distribution. getExtras() must not be null, so the launching intent
		// has to carry extras.
		id = getIntent().getExtras().getString("id");
		if(id!=null)
			type = "Download";
		else{
			id = getIntent().getExtras().getString("strid");
			type = "Streaming";
		}
		
		caption.setText("Distribution "+id+" details");
		
		// The shared layout's tags caption is hidden, leaving the caption and the details text.
		findViewById(R.id.InstanceEditTagsCaption).setVisibility(View.GONE);

					
		updateDataInstances();
	}
	
    //Loads the distribution and builds the details text
    protected void updateData()
    {
    	
    	AmazonCloudFrontClient client = AWSAndroidDemo.clientManager.cfront();
    	
    	// Cleared on each load, because every line below appends to it.
    	message = "";
    	
    	if(type.equals("Download")){
    	
	    	GetDistributionResult res = client.getDistribution(new GetDistributionRequest(id));
	    	Distribution d = res.getDistribution();
	    	
	    	message +=  "Distribution ID: "+d.getId()+"\n";
	    	message +=  "Distribution Status: "+(d.getDistributionConfig().isEnabled() ? "Enabled" : "Disabled")+"\n";
	    	
	    	message +=  "Delivery Method: "+type+"\n";
	    	
	    	message +=  "Domain Name: "+d.getDomainName()+"\n";
	    	
	    	// The S3 and custom origin checks are independent, so each origin that is non-null
	    	// adds its own Origin line.
	    	if(d.getDistributionConfig().getS3Origin()!=null){
	    		message +=  "Origin: "+d.getDistributionConfig().getS3Origin().getDNSName()+"\n";
	    	}
	    	
	    	if(d.getDistributionConfig().getCustomOrigin()!=null){
	    		CustomOrigin co = d.getDistributionConfig().getCustomOrigin();
	    		message +=  "Origin: "+co.getDNSName()+"\n";
	    		message +=  "Protocol Policy: "+co.getOriginProtocolPolicy()+"\n";
	    		message +=  "HTTPS Port: "+co.getHTTPSPort()+"\n";
	    		message +=  "HTTP Port: "+co.getHTTPPort()+"\n";	    		
	    	}
	    	
	    	message +=  "Default Root Object: "+d.getDistributionConfig().getDefaultRootObject()+"\n";
	    	
	    	String cnames = "";
	    	// Each name is followed by a comma, so names x and y give "x,y,", and an empty list
	    	// gives an empty string.
	    	for(String cn : d.getDistributionConfig().getCNAME())
	    		cnames = cnames + cn + ",";
	    	
	    	message +=  "CNAMEs: "+cnames+"\n";

	    	if(d.getDistributionConfig().getLogging()!=null){
	    		// Bucket and prefix go through Util.NullWrapper, while values such as the comment
	    		// are concatenated directly, where a null reference prints as "null".
	    		message +=  "Log Bucket: "+Util.NullWrapper(d.getDistributionConfig().getLogging().getBucket())+"\n";
	    		message +=  "Log Prefix: "+Util.NullWrapper(d.getDistributionConfig().getLogging().getPrefix())+"\n";
	    	}
	    		    	
	    	
	    	message += "Comments: "+d.getDistributionConfig().getComment()+"\n";
	    	message += "Last Modified: "+d.getLastModifiedTime().toGMTString()+"\n";
	    	
    	}
    	else{
    		GetStreamingDistributionResult res = client.getStreamingDistribution(new GetStreamingDistributionRequest(id));
	    	StreamingDistribution sd = res.getStreamingDistribution();
	    	
	    	message +=  "Distribution ID: "+sd.getId()+"\n";
	    	message +=  "Distribution Status: "+(sd.getStreamingDistributionConfig().isEnabled() ? "Enabled" : "Disabled")+"\n";
	    	
	    	message +=  "Delivery Method: "+type+"\n";
	    	
	    	message +=  "Domain Name: "+sd.getDomainName()+"\n";
	    	message +=  "Origin Bucket: "+sd.getStreamingDistributionConfig().getS3Origin().getDNSName()+"\n";
	    	// Only the streaming branch reports the status.
	    	message +=  "State: "+sd.getStatus()+"\n";
	    	
	    	String cnames = "";
	    	for(String cn : sd.getStreamingDistributionConfig().getCNAME())
	    		cnames = cnames + cn+",";
	    	
	    	message += "CNAMEs: "+cnames+"\n";
	    	 	
	    	if(sd.getStreamingDistributionConfig().getLogging()!=null){

	    		message +=  "Log Bucket: "+Util.NullWrapper(sd.getStreamingDistributionConfig().getLogging().getBucket())+"\n";
	    		message +=  "Log Prefix: "+Util.NullWrapper(sd.getStreamingDistributionConfig().getLogging().getPrefix())+"\n";

	    	}
	    	

	    	message += "Comments: "+sd.getStreamingDistributionConfig().getComment()+"\n";
	    	message += "Last Modified: "+sd.getLastModifiedTime().toGMTString()+"\n";

    	}
    	
    }
    
    //Processing clicks
    protected void wireButtons()
    {
    		
    }
    
    //Updates UI
    protected void updateUI()
    {
    	TextView details = (TextView)findViewById(R.id.InstanceEditDetails);
    	// Reads message, so it depends on updateData having filled the field first.
    	details.setText(message);
    	
    }

    //Wiring
    public void onCreate(Bundle savedInstanceState) 
    {
    	// Passes this screen's layout to the two-argument onCreate of AbstractActivity.
    	super.onCreate(savedInstanceState, R.layout.ec2_instance_edit);
    }
}
