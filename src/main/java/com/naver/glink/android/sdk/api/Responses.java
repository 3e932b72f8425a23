/*
 * Groups the answer types. CafeResponse adds the cafe id to Response's error.
 */
package com.naver.glink.android.sdk.api;

/**
 * The answers of the API.
 */
public class Responses {
    public static class CafeResponse extends Response {
        public int cafeId;
    }
}
