package com.calsabex.ec2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.*;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AppDriver;
import com.calsabex.R;

import java.util.Arrays;

/** Steps shared by the EC2 tests: state put into the stand-in before a job, and small UI steps. */
final class Ec2Steps {
    /** Search text (an image location) that lists one image of the stand-in. */
    static final String AMI_SEARCH = "amzn2-ami-hvm";

    static AmazonEC2Client ec2() {
        return AWSAndroidDemo.clientManager.ec2();
    }

    /** A running instance with a Name tag, launched through the SDK. */
    static Instance runInstance(String name) {
        String ami = ec2().describeImages(new DescribeImagesRequest().withFilters(new Filter("manifest-location")
                .withValues("*" + AMI_SEARCH + "*"))).getImages().get(0).getImageId();
        Instance i = ec2().runInstances(new RunInstancesRequest(ami, 1, 1)).getReservation().getInstances().get(0);
        ec2().createTags(new CreateTagsRequest(Arrays.asList(i.getInstanceId()), Arrays.asList(new Tag("Name", name))));
        return i;
    }

    static Instance describe(String id) {
        return ec2().describeInstances(new DescribeInstancesRequest().withInstanceIds(id)).getReservations().get(0)
                .getInstances().get(0);
    }

    static EditText inDialog(int id) {
        return (EditText) AppDriver.dialog().findViewById(id);
    }

    static void typeInDialog(int id, String text) {
        inDialog(id).setText(text);
    }

    static void select(Activity a, int spinner, String text) {
        AppDriver.select((Spinner) a.findViewById(spinner), text);
    }

    /** The row of a table that shows the text. */
    static String row(Activity a, int table, String text) {
        for (String r : AppDriver.rows(a, table))
            if (r.contains(text))
                return r;
        throw new AssertionError(text + " is not listed: " + AppDriver.rows(a, table));
    }

    /** The text of a TextView, or of the TextViews in a ViewGroup, one a line. */
    static String shown(Activity a, int id) {
        View v = a.findViewById(id);
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(i > 0 ? "\n" : "").append(((TextView) ((ViewGroup) v).getChildAt(i)).getText());
        return sb.toString();
    }

    static void reload(Activity ec2) {
        AppDriver.click(ec2, R.id.ec2_reload_button);
    }

    /** EC2Activity as Connect starts it (the SDK client has its account from then on). */
    static EC2Activity connect() throws Exception {
        return AppDriver.connect("us-east-1", "Amazon EC2");
    }

    /** EC2Activity as Connect starts it, switched to the pane of the toggle. */
    static EC2Activity pane(int toggle) throws Exception {
        EC2Activity a = connect();
        AppDriver.click(a, toggle);
        return a;
    }

    /** The text of the first child of a list that the code fills with TextViews. */
    static String firstText(View list) {
        return ((TextView) ((ViewGroup) list).getChildAt(0)).getText().toString();
    }

    static void choose(int radio) {
        ((RadioButton) AppDriver.dialog().findViewById(radio)).setChecked(true);
    }

    /** Runs one instance through the SDK in the zone given, as set-up for attach, associate and register. */
    static String runInstanceIn(String zone) {
        String image = ec2().describeImages().getImages().get(0).getImageId();
        return ec2().runInstances(new RunInstancesRequest(image, 1, 1).withPlacement(new Placement(zone)))
                .getReservation().getInstances().get(0).getInstanceId();
    }
}
