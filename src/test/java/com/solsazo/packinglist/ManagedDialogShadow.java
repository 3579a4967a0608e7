package com.solsazo.packinglist;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Managed dialogs as Android runs them: Robolectric's ShadowActivity calls onPrepareDialog before
 * the dialog's onCreate, so views of an AlertDialog's setView are not found yet. This creates the
 * dialog first, as Activity.showDialog does. Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    private final Map<Integer, Dialog> dialogs = new HashMap<>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // The cache keeps one dialog per id across shows, so onCreateDialog runs once per id, as
        // in Activity; removeDialog drops the entry, and the next show builds the dialog anew.
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            // A null dialog is not cached and the call returns false, so a later show tries
            // onCreateDialog again.
            if (dialog == null)
                return false;
            // create() builds the content before onPrepareDialog runs, so views given through
            // setView can already be found there.
            dialog.create();
            dialogs.put(id, dialog);
        }
        // This runs on every show, for a cached dialog as well as a new one.
        ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        // Only dismisses, so the dialog stays cached, unlike removeDialog.
        if (dialogs.containsKey(id))
            dialogs.get(id).dismiss();
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = dialogs.remove(id);
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public Dialog getDialogById(int id) {
        // Null for an id that was never shown or has been removed.
        return dialogs.get(id);
    }
}
