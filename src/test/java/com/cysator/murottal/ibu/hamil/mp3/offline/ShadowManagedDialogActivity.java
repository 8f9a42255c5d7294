/*
 * A Robolectric shadow of Activity that closes a managed dialog before forgetting it, so tests
 * never see a removed dialog still showing.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host part: Robolectric's removeDialog forgets a managed dialog without dismissing it; on
 * Android it is dismissed first.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        // An id with no dialog goes straight to the removal.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
