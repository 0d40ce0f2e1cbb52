package com.mivorio.rhomairama.car;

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
 * The OS's managed dialogs, for every test (robolectric.properties): Robolectric's Activity shadow
 * prepares a dialog only when it first creates it and saves none with the activity's state; the
 * Activity's own code does both.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject private Activity real;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(OwnDialogs.class, real).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(OwnDialogs.class, real).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(OwnDialogs.class, real).removeDialog(id);
    }

    @ForType(Activity.class)
    interface OwnDialogs {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void dismissDialog(int id);

        @Direct void removeDialog(int id);
    }
}
