package com.calsabex.r53;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Activity.showDialog as Android runs it. Robolectric's prepares a dialog only when it creates it, and before
 * the dialog has made its views; Android makes them as it creates the dialog and prepares it before every show
 * (the screens fill their dialogs in onPrepareDialog).
 */
@Implements(Activity.class)
public class PreparingDialogs extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Map<Integer, Dialog> kept = ReflectionHelpers.getField(this, "dialogForId");
        Dialog d = kept.get(id);
        if (d == null) {
            d = ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (d == null)
                return false;
            ReflectionHelpers.callInstanceMethod(Dialog.class, d, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
            kept.put(id, d);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, d), ClassParameter.from(Bundle.class, args));
        d.show();
        return true;
    }
}
