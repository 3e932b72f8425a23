/*
 * Keeps at most one progress dialog in a static field. a() closes any open dialog, then shows a
 * new one only for an Activity that is not finishing. c() closes the dialog and does nothing when
 * none is open.
 */
package com.naver.glink.android.sdk.ui.a;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading indicator shown while a request runs.
 */
public class g {
    private static ProgressDialog dialog;

    public static void a(Context context) {
        c();
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog = ProgressDialog.show(context, null, null, true);
        }
    }

    public static void c() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
