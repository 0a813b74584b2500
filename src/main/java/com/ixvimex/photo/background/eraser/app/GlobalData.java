/*
 * Keeps process-wide static fields and opens an already shown "Loading..." progress dialog for an
 * activity, returned so the caller can dismiss it.
 */
package com.ixvimex.photo.background.eraser.app;

import android.app.Activity;
import android.app.ProgressDialog;

public class GlobalData {

    public static int h;
    public static boolean isFromHomeAgain, isFromHomeForChange;

    public static ProgressDialog createProgressDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Loading...");
        dialog.show();
        return dialog;
    }
}
