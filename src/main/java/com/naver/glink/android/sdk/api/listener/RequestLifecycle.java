/*
 * The two callbacks a request makes: one with the context before it sends, and one at the end with
 * the answer and the error.
 */
package com.naver.glink.android.sdk.api.listener;

import android.content.Context;

import com.android.volley.VolleyError;

/**
 * What Request tells its caller: before it sends, and when the answer or the error arrives.
 */
public interface RequestLifecycle<T> {
    void onExecuteBefore(Context context);

    void onExecuteFinish(T response, VolleyError error);
}
