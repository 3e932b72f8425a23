/*
 * Builds API requests from whatever configuration b holds at the moment of the call.
 */
package com.naver.glink.android.sdk.api;

import com.android.volley.DefaultRetryPolicy;
import com.naver.glink.android.sdk.b;

/**
 * The requests of the API.
 */
public class Requests {
    /**
     * The configured cafe, from the open API host.
     */
    public static Request<Responses.CafeResponse> cafeRequest() {
        // b.c() is read on every call, so a cafe id set later through b.a reaches the next
        // request; for example, cafeId 301 gives the path /cafes/301. The request has no
        // parameters or parts and uses Volley's default timeout.
        return new Request<>(com.android.volley.Request.Method.GET, b.c().hosts.openApiHost,
                "/cafes/" + b.c().cafeId, null, null, Responses.CafeResponse.class,
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS);
    }
}
