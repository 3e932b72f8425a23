/*
 * The default lifecycle. onExecuteBefore shows g's loading dialog, and onExecuteFinish hands the
 * outcome to onFinally, which closes that dialog. A subclass that overrides onFinally must call
 * super, or the dialog stays up.
 */
package com.naver.glink.android.sdk.api.listener;

import android.content.Context;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.ui.a.g;

/**
 * Shows the loading indicator while the request runs; onFinally gets the outcome.
 */
public class RequestListener<T> implements RequestLifecycle<T> {
    @Override
    public void onExecuteBefore(Context context) {
        g.a(context);
    }

    @Override
    public void onExecuteFinish(T response, VolleyError error) {
        onFinally(response, error);
    }

    public void onFinally(T response, VolleyError error) {
        g.c();
    }
}
