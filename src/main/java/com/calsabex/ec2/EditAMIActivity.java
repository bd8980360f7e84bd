/*
 * Shows details of one Amazon Machine Image. onResume reads the image id from the launching
 * intent's extras, sets the caption and calls updateDataInstances. updateData asks EC2 for that
 * image and fills two strings: message, a labelled field list, and tags, one key: value line per
 * tag; it also hides the tag caption when there are no tags. updateUI copies both strings into
 * their text views, so it relies on updateData having filled them first.
 */
package com.calsabex.ec2;

import android.os.Bundle;
import android.widget.TextView;

import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Tag;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AbstractActivity;
import com.calsabex.R;
import com.calsabex.Util;

public class EditAMIActivity extends AbstractActivity {
	
	String id=null;
	String message, tags;
	
    @Override
    public void onResume() {
    	super.onResume();
		TextView caption = (TextView)findViewById(R.id.AMIEditCaption);
		// The intent must carry an extras bundle with an id string; it is read again on every
		// resume, before the data load.
		id=getIntent().getExtras().getString("id");
		caption.setText("Amazon Machine Image "+id+" details");
		updateDataInstances();
	}	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState, R.layout.ec2_ami_edit);
	}

    @Override
    protected void updateData(){
    	AmazonEC2Client client = AWSAndroidDemo.clientManager.ec2();
	    DescribeImagesResult res=client.describeImages(new DescribeImagesRequest().withImageIds(id));
	    // The request names a single image id, so the first entry of the result is taken as that
	    // image.
	    Image image=res.getImages().get(0);
	    
        message="";
	    message+="AMI ID:"+image.getImageId()+"\n";
	    // NullWrapper is applied to fields that may be absent; fields concatenated without it
	    // print the word null when missing.
	    message+="AMI Name: "+Util.NullWrapper(image.getName())+"\n";
	    message+="Description: "+Util.NullWrapper(image.getDescription())+"\n";
	    message+="Source: "+image.getImageLocation()+"\n";
	    // The alias is appended in parentheses only when present, e.g. owner 123 with alias x
	    // gives Owner: 123(x).
	    message+="Owner: "+image.getOwnerId()+(image.getImageOwnerAlias()!=null?("("+image.getImageOwnerAlias()+")"):"")+"\n";
	    message+="Visibility: "+(image.getPublic()?"Public":"Private")+"\n";
	    // A non-empty code list is printed with the list's own toString; an empty one prints a
	    // dash.
	    message+="Product Code: "+(image.getProductCodes().size()>0?image.getProductCodes():"-")+"\n";
	    message+="State: "+image.getState()+"\n";
	    message+="Kernel ID: "+Util.NullWrapper(image.getKernelId())+"\n";
	    message+="RAM Disk ID: "+Util.NullWrapper(image.getRamdiskId())+"\n";
	    message+="Image Type: "+image.getImageType()+"\n";
	    message+="Architecture: "+image.getArchitecture()+"\n";
	    message+="Platform: "+(image.getPlatform()!=null?image.getPlatform():"Other Linux")+"\n";
	    message+="Root Device Type: "+image.getRootDeviceType()+"\n";
	    message+="Root Device: "+Util.NullWrapper(image.getRootDeviceName())+"\n";
	    message+="Virtualization: " +image.getVirtualizationType()+"\n";
	    message+="State Reason: "+(image.getStateReason()!=null?image.getStateReason().getMessage():"-");
	    tags="";
	    TextView capt = (TextView)findViewById(R.id.AMIEditTagsCaption);
	    // The tags caption is shown only when the image has at least one tag, and is removed from
	    // layout otherwise.
	    capt.setVisibility(image.getTags().size()>0?TextView.VISIBLE:TextView.GONE);
	    for(Tag t: image.getTags())
	    	tags+=t.getKey()+": "+t.getValue()+"\n";
	}

	@Override
	protected void wireButtons() {}

	@Override
	protected void updateUI() {
		TextView details = (TextView)findViewById(R.id.AMIEditDetails);
		TextView tdetails = (TextView)findViewById(R.id.AMIEditTagsDetails);
		details.setText(message);
		tdetails.setText(tags);
	}
}
