package com.ixtenix.funnetworks.ui.dialog;

import android.app.Activity;
import android.app.Dialog;

/**
 * A dialog that keeps the activity's full-screen (immersive) system UI while it shows.
 */
public class ImmersiveDialog extends Dialog {
    private final Activity activity;

    public ImmersiveDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void show() {
        // Copied before super.show(), so the dialog window opens with the activity's full-screen
        // flags already set.
        getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        super.show();
    }
}
