package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the login SDK, a sign-in service that can't be had here. There is no login screen:
 * a login issues an access token, keeps it in the app's SharedPreferences and reports to the
 * handler afterwards on the main looper, as a screen closing would. A finishing activity can't
 * show the screen, so that login fails.
 */
public class OAuthLogin {
    private static final String PREFERENCES = "oauth_login";
    private static final String ACCESS_TOKEN = "access_token";
    private static final OAuthLogin INSTANCE = new OAuthLogin();

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    public String getAccessToken(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(ACCESS_TOKEN, null);
    }

    /**
     * Needs no init with a client ID and secret, unlike the login SDK, which must be initialized
     * before a login.
     */
    public void login(final Activity activity, final OAuthLoginHandler handler) {
        final boolean success = !activity.isFinishing();
        if (success) {
            activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(ACCESS_TOKEN, UUID.randomUUID().toString()).commit();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.run(success);
            }
        });
    }
}
