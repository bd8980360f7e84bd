package com.calsabex.rds;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Shows managed dialogs as Android does: a new dialog is created (its views set up) before onPrepareDialog,
 * which Robolectric's ShadowActivity calls first, so the screens' findViewById on the dialog found nothing.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;
    private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        try {
            Dialog d = dialogs.get(id);
            if (d == null) {
                d = (Dialog) method("onCreateDialog", int.class, Bundle.class).invoke(activity, id, args);
                if (d == null)
                    return false;
                d.create();
                dialogs.put(id, d);
            }
            method("onPrepareDialog", int.class, Dialog.class, Bundle.class).invoke(activity, id, d, args);
            d.show();
            return true;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private static Method method(String name, Class<?>... types) throws NoSuchMethodException {
        Method m = Activity.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }
}
