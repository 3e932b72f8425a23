/*
 * Holds the code and message of an error read from an answer's body. isAuthenticationError calls
 * equals on the constant, so a null code gives false instead of throwing.
 */
package com.naver.glink.android.sdk.api;

/**
 * An error that the server reports in an answer's body.
 */
public class GlinkError {
    static final String AUTHENTICATION_ERROR_CODE = "024";

    public String code;
    public String message;

    public boolean isAuthenticationError() {
        return AUTHENTICATION_ERROR_CODE.equals(code);
    }
}
