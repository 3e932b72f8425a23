/*
 * Base class of the answer types. error is null unless the parsed body filled it.
 */
package com.naver.glink.android.sdk.api;

/**
 * An answer of the API; its body may carry an error in place of the result.
 */
public class Response {
    private GlinkError error;

    public GlinkError getError() {
        return error;
    }
}
