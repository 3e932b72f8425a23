/*
 * Loads the cafe description once and shares it process-wide through static fields. load either
 * replays the cached response, when its cafeId matches b.c().cafeId, or starts a single request.
 * Each result reaches listeners as a LoadedEvent posted through a.a().
 */
package com.naver.glink.android.sdk.api;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.b;
import com.naver.glink.android.sdk.util.a;

public class CafeResponseLoader {

    private static Responses.CafeResponse cafeResponse;

    private static Request<Responses.CafeResponse> pendingRequest;

    public CafeResponseLoader() {
    }

    public static Responses.CafeResponse getCafeResponse() {
        return cafeResponse;
    }

    public static void load(final Activity activity) {
        // The cached response is still for the same cafe, so the event is posted at once with a
        // null error.
        if (cafeResponse != null && cafeResponse.cafeId == b.c().cafeId) {
            a.a().post(new LoadedEvent(cafeResponse, null));
        } else {
            // While a request is in flight, further calls start nothing and post nothing; those
            // callers get the event posted when that request finishes.
            if (pendingRequest == null || pendingRequest.isCanceled()) {
                pendingRequest = Requests.cafeRequest();
                pendingRequest.execute(activity, new RequestListener<Responses.CafeResponse>() {
                    @Override
                    public void onFinally(Responses.CafeResponse response, VolleyError e) {
                        super.onFinally(response, e);
                        // Only error-free responses are cached; the event is posted even on
                        // failure and carries the response or the VolleyError.
                        if (response != null && response.getError() == null) {
                            CafeResponseLoader.cafeResponse = response;
                        }
                        a.a().post(new LoadedEvent(response, e));
                        pendingRequest = null;
                    }
                });
            }
        }
    }

    public static class LoadedEvent {
        public final Responses.CafeResponse cafeResponse;
        public final VolleyError error;

        LoadedEvent(Responses.CafeResponse cafeResponse, VolleyError error) {
            this.cafeResponse = cafeResponse;
            this.error = error;
        }
    }
}
