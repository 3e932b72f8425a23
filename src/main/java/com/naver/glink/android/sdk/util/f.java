/*
 * Wraps the login SDK's singleton. a(Context) reports login by the presence of an access token,
 * and a(Activity, handler) starts that SDK's login flow, which reports back to the handler.
 */
package com.naver.glink.android.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

/**
 * Login state and login through the login SDK.
 */
public class f {
    /**
     * Logged in while the login SDK holds an access token.
     */
    public static boolean a(Context context) {
        // TextUtils.isEmpty treats a null token and an empty token alike, so both count as not
        // logged in.
        return !TextUtils.isEmpty(OAuthLogin.getInstance().getAccessToken(context));
    }

    public static void a(Activity activity, OAuthLoginHandler handler) {
        OAuthLogin.getInstance().login(activity, handler);
    }
}
