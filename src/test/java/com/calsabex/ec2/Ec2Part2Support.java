package com.calsabex.ec2;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.calsabex.AWSAndroidDemo;
import com.calsabex.AppDriver;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the EC2 part 2 tests (Robolectric) and their shared steps: the EC2 screen on one pane, dialog
 * fields, a running instance.
 */
@RunWith(RobolectricTestRunner.class)
abstract class Ec2Part2Support {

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

    static AmazonEC2Client ec2() {
        return AWSAndroidDemo.clientManager.ec2();
    }

    /** Types into a field of the dialog shown last. */
    static void type(int id, String text) {
        ((EditText) AppDriver.dialog().findViewById(id)).setText(text);
    }

    /** The text of the first child of a list that the code fills with TextViews. */
    static String firstText(View list) {
        return ((TextView) ((ViewGroup) list).getChildAt(0)).getText().toString();
    }

    static void choose(int radio) {
        ((RadioButton) AppDriver.dialog().findViewById(radio)).setChecked(true);
    }

    /** Runs one instance through the SDK in the zone given, as set-up for attach, associate and register. */
    static String runInstance(String zone) {
        String image = ec2().describeImages().getImages().get(0).getImageId();
        return ec2().runInstances(new RunInstancesRequest(image, 1, 1).withPlacement(new Placement(zone)))
                .getReservation().getInstances().get(0).getInstanceId();
    }
}
