package com.calsabex;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android shows them. Robolectric's ShadowActivity.showDialog calls
 * onPrepareDialog only when it first makes a dialog, and before the dialog's onCreate has put its
 * views in place; Android's Activity.showDialog creates the dialog (onCreate included) once and
 * calls onPrepareDialog on every show. The screens fill their dialogs in onPrepareDialog.
 * Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class FrameworkDialogs extends ShadowActivity {
    @RealObject
    Activity real;

    @Implementation
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(AndroidActivity.class, real).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface AndroidActivity {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
