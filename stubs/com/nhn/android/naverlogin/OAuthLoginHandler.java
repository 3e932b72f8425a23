package com.nhn.android.naverlogin;

/**
 * Stand-in for the login SDK's result callback.
 */
public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
