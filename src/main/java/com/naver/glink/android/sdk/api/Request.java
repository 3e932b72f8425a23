/*
 * Describes one HTTP API call and runs it through Volley, delivering a Gson-parsed response to a
 * RequestLifecycle listener. execute builds the URL with getUrl and the headers with getHeaders,
 * adds a query string or body, and sends the request on one process-wide queue. When a response
 * body carries an authentication error and retries remain, a RetryLoginHandler goes to f.a, and it
 * later re-runs execute with one fewer retry or delivers an error. pendingRequest tracks the
 * latest execution; callbacks clear it only if it still points to their own context.
 */
package com.naver.glink.android.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.listener.RequestLifecycle;
import com.naver.glink.android.sdk.b;
import com.naver.glink.android.sdk.ui.a.g;
import com.naver.glink.android.sdk.util.f;
import com.navercorp.volleyextensions.volleyer.Volleyer;
import com.navercorp.volleyextensions.volleyer.builder.DeleteBuilder;
import com.navercorp.volleyextensions.volleyer.builder.GetBuilder;
import com.navercorp.volleyextensions.volleyer.builder.PostBuilder;
import com.navercorp.volleyextensions.volleyer.builder.PutBuilder;
import com.navercorp.volleyextensions.volleyer.factory.DefaultRequestQueueFactory;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request<T extends Response> {

    private static final String TAG = "Request";

    /**
     * Inserted between the open-API portal prefix and the path in getUrl.
     */
    private static final String API_VERSION = "v1";

    /**
     * With 1, the two-argument execute allows one login-and-retry round before an authentication
     * error reaches the listener.
     */
    private static final int DEFAULT_MAX_RETRY_COUNT = 1;

    /**
     * Appended to the system http.agent property to form the User-Agent header.
     */
    private static final String EXTRA_USER_AGENT = " NAVER(client; glink; 100; 1.6.0)";

    /**
     * A Volley Request.Method constant; execute builds requests for GET, POST, PUT and DELETE.
     */
    public final int method;
    public final String host;
    public final String path;
    /**
     * Sent as a URL query for GET and DELETE and as the request body for POST and PUT; null sends
     * none.
     */
    @Nullable
    private final Map<String, String> parameters;
    /**
     * Multipart parts, added only for POST.
     */
    private final List<AbstractPart> parts;
    private final Class<T> responseClass;

    /**
     * When false, an authentication error goes to the listener instead of starting login.
     */
    private boolean retryLoginError;
    /**
     * Used as the Volley timeout and read in execute, so a change affects only later executions.
     */
    private int timeoutMs;

    /**
     * Context of the latest execute. Set to null once that execute's response or error arrives.
     */
    private RequestContext<T> pendingRequest;

    /**
     * retryLoginError starts true, so authentication errors trigger login until
     * setRetryLoginError(false) is called.
     */
    public Request(int method, String host, String path, @Nullable Map<String, String> parameters,
                   @Nullable List<AbstractPart> parts, Class<T> responseClass, int timeoutMs) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.parameters = parameters;
        this.parts = parts;
        this.responseClass = responseClass;
        this.timeoutMs = timeoutMs;

        this.retryLoginError = true;
    }

    /**
     * True only for an authentication error when a context is present.
     */
    private boolean canRetryError(Context context, GlinkError glinkError) {
        if (context == null || glinkError == null) {
            return false;
        }
        return glinkError.isAuthenticationError();
    }

    public static void cancelAllRequests(Context context) {
        // The filter accepts every request, so this cancels all requests on the shared queue,
        // including those started by other Request objects.
        VolleyQueue.getInstance(context).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Casts to Activity; execute only passes its Activity parameter here.
     */
    private void executeRetry(Context context, GlinkError glinkError) {
        if (context == null || glinkError == null) return;

        if (retryLoginError) {
            if (glinkError.isAuthenticationError()) {
                handleLoginError((Activity) context);
            }
        }
    }

    public static String getExtraUserAgent() {
        return Request.EXTRA_USER_AGENT;
    }

    @Nullable
    private static String getQueryString(@Nullable Map<String, String> parameters) {
        // Null parameters give null, and an empty map gives an empty string. Keys and values are
        // UTF-8 URL-encoded and joined in map iteration order, for example {q=a b} gives "q=a+b".
        if (parameters == null) {
            return null;
        }

        final StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 is a required charset on the Java platform, so this branch is not expected to
            // run.
            throw new RuntimeException("Encoding not supported: UTF-8", uee);
        }

        return sb.toString();
    }

    private RequestQueue getRequestQueue(Context context) {
        return VolleyQueue.getInstance(context).getRequestQueue();
    }

    /**
     * Reads pendingRequest, so it must run before the caller clears that field.
     */
    private void handleLoginError(Activity activity) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "login and retry:" + pendingRequest.request.path);
            Log.d(TAG, "login and retry count:" + pendingRequest.retryCount);
        }
        // The handler keeps the current context, and its run(success) either re-executes that
        // context or delivers an error.
        f.a(activity, new RetryLoginHandler(pendingRequest));
    }

    public void cancel() {
        // Cancels only the latest execution's Volley request; earlier executions started by this
        // object keep running.
        if (pendingRequest != null && pendingRequest.volleyRequest != null) {
            pendingRequest.volleyRequest.cancel();
        }
    }

    public void execute(final Activity context, final int retryCount,
                        final RequestLifecycle<T> listener) {
        // With a null activity nothing is sent and the listener is never called.
        if (context == null) return;

        if (listener != null) {
            listener.onExecuteBefore(context);
        }

        // A new context is made for each call; retries create further contexts through
        // RequestContext.retry.
        final RequestContext<T> requestContext
                = new RequestContext<>(this, context, listener, retryCount);
        pendingRequest = requestContext;

        com.android.volley.Response.Listener<T> successListener
                = new com.android.volley.Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // A null parsed response clears the pending context without notifying the
                // listener.
                if (response == null) {
                    if (pendingRequest == requestContext) pendingRequest = null;
                    return;
                }
                // With retries left and retryLoginError set, an authentication error starts login
                // instead of reaching the listener. Otherwise the error response goes to the
                // listener.
                if (retryCount > 0 && retryLoginError) {
                    if (canRetryError(context, response.getError())) {
                        g.c();
                        // executeRetry must run before pendingRequest is cleared below, because
                        // handleLoginError reads it. With the default retry count of 1, the first
                        // authentication error starts login. After a successful login, execute
                        // runs again with 0, so a second authentication error reaches the
                        // listener.
                        executeRetry(context, response.getError());
                        if (pendingRequest == requestContext) pendingRequest = null;
                        return;
                    }
                }
                if (listener != null) {
                    listener.onExecuteFinish(response, null);
                }

                if (pendingRequest == requestContext) pendingRequest = null;
            }
        };

        com.android.volley.Response.ErrorListener errorListener
                = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network, timeout and parse failures go straight to the listener with a null
                // response and never trigger login.
                if (listener != null) {
                    listener.onExecuteFinish(null, volleyError);
                }

                if (pendingRequest == requestContext) pendingRequest = null;
            }

        };

        // getUrl(context, method) appends the query string only for methods other than POST and
        // PUT.
        String url = getUrl(context, method);
        switch (method) {
            default:
                break;
            case com.android.volley.Request.Method.GET: {
                GetBuilder builder = Volleyer.volleyer(getRequestQueue(context))
                        .get(url);

                // Headers are computed per call, so the current access token and b.c() credentials
                // are used.
                for (Map.Entry<String, String> entry : getHeaders(context).entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }

                // The built Volley request is stored so that cancel, isCanceled and the retry
                // policy below can reach it.
                pendingRequest.volleyRequest = builder
                        .withTargetClass(responseClass)
                        .withResponseParser(new GsonNetworkResponseParser())
                        .withListener(successListener)
                        .withErrorListener(errorListener)
                        .execute();
                break;
            }
            case com.android.volley.Request.Method.POST: {
                PostBuilder builder = Volleyer.volleyer(getRequestQueue(context))
                        .post(url);

                for (Map.Entry<String, String> entry : getHeaders(context).entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }

                // POST and PUT send the parameters as body bytes instead of in the URL.
                String queryString = getQueryString();
                if (!TextUtils.isEmpty(queryString)) {
                    builder.withBody(queryString.getBytes());
                }

                // POST is the only method that attaches multipart parts.
                if (parts != null) {
                    for (AbstractPart part : parts) {
                        builder.addPart(part);
                    }
                }

                pendingRequest.volleyRequest = builder
                        .withTargetClass(responseClass)
                        .withResponseParser(new GsonNetworkResponseParser())
                        .withListener(successListener)
                        .withErrorListener(errorListener)
                        .execute();
                break;
            }
            case com.android.volley.Request.Method.PUT: {
                PutBuilder builder = Volleyer.volleyer(getRequestQueue(context))
                        .put(url);

                for (Map.Entry<String, String> entry : getHeaders(context).entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }

                String queryString = getQueryString();
                if (!TextUtils.isEmpty(queryString)) {
                    builder.withBody(queryString.getBytes());
                }

                pendingRequest.volleyRequest = builder
                        .withTargetClass(responseClass)
                        .withResponseParser(new GsonNetworkResponseParser())
                        .withListener(successListener)
                        .withErrorListener(errorListener)
                        .execute();
                break;
            }
            case com.android.volley.Request.Method.DELETE: {
                DeleteBuilder builder = Volleyer.volleyer(getRequestQueue(context))
                        .delete(url);

                for (Map.Entry<String, String> entry : getHeaders(context).entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }

                pendingRequest.volleyRequest = builder
                        .withTargetClass(responseClass)
                        .withResponseParser(new GsonNetworkResponseParser())
                        .withListener(successListener)
                        .withErrorListener(errorListener)
                        .execute();
                break;
            }
        }

        // Volley itself never retries; login errors are retried via RetryLoginHandler
        pendingRequest.volleyRequest
                .setRetryPolicy(new DefaultRetryPolicy(timeoutMs,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Uses DEFAULT_MAX_RETRY_COUNT, which allows one login retry.
     */
    public void execute(final Activity context, RequestLifecycle<T> listener) {
        execute(context, DEFAULT_MAX_RETRY_COUNT, listener);
    }

    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();

        if (!TextUtils.isEmpty(getExtraUserAgent())) {
            // The constant suffix is non-empty, so this header is always set to the system agent
            // string followed by the SDK suffix.
            headers.put("User-Agent", System.getProperty("http.agent") + getExtraUserAgent());
        }

        // An Authorization bearer header is added only when f.a(context) is true and the stored
        // access token is non-empty.
        if (f.a(context)) {
            OAuthLogin oAuthLogin = OAuthLogin.getInstance();
            final String accessToken = oAuthLogin.getAccessToken(context);
            if (!TextUtils.isEmpty(accessToken)) {
                headers.put("Authorization", "bearer " + accessToken);
            }
        }
        // Client ID and secret go with every request and are read from b.c() on each call.
        headers.put("X-Naver-Client-Id", b.c().clientId);
        headers.put("X-Naver-Client-Secret", b.c().clientSecret);

        return headers;
    }

    @Nullable
    public String getQueryString() {
        return getQueryString(parameters);
    }

    public String getUrl(Context context) {
        String url;
        // Builds one of three URL shapes. For the open-API host, path "/cafe/1" gives host +
        // "/glink/v1/cafe/1" when f.a(context) is true, otherwise host + "/glink_open/v1/cafe/1".
        // The cafe host gives host + "/glink" + path, and any other host gives host + path. path
        // is concatenated directly, so it needs its leading slash.
        if (b.c().isOpenApiUrl(host)) {
            String apiPath = API_VERSION + path;
            String portalPath;
            if (f.a(context)) {
                portalPath = "/glink/" + apiPath;
            } else {
                portalPath = "/glink_open/" + apiPath;
            }
            url = host + portalPath;
        } else if (TextUtils.equals(host, b.c().hosts.cafeHost)) {
            url = host + "/glink" + path;
        } else {
            url = host + path;
        }
        return url;
    }

    public String getUrl(Context context, int method) {
        String url = getUrl(context);

        // POST and PUT carry the parameters in the body, so their URL has no query.
        if (method == com.android.volley.Request.Method.POST
                || method == com.android.volley.Request.Method.PUT) {
            return url;
        }

        String queryString = getQueryString();

        // TextUtils.isEmpty treats null and empty alike; for example {a=1} gives url + "?a=1", and
        // no parameters give the bare URL.
        return TextUtils.isEmpty(queryString) ? url : url + "?" + queryString;
    }

    /**
     * Returns false before the first execute and after the latest execution's callback has cleared
     * pendingRequest.
     */
    public boolean isCanceled() {
        if (pendingRequest != null && pendingRequest.volleyRequest != null) {
            return pendingRequest.volleyRequest.isCanceled();
        }
        return false;
    }

    /**
     * Holds the state of one execution: the owning Request, its listener, the retries left, and
     * the Volley request once it is built.
     */
    private static class RequestContext<T extends Response> {

        final Request<T> request;
        /**
         * Held weakly, so retry does nothing once the activity has been collected.
         */
        final WeakReference<Activity> weakActivity;
        final RequestLifecycle<T> listener;
        final int retryCount;

        com.android.volley.Request<T> volleyRequest;

        RequestContext(Request<T> request, Activity activity,
                       RequestLifecycle<T> listener, int retryCount) {
            this.request = request;
            this.weakActivity = new WeakReference<>(activity);
            this.listener = listener;
            this.retryCount = retryCount;
        }

        void cancel() {
            if (volleyRequest != null) {
                // deliverError invokes this execution's error listener, so the caller receives
                // onExecuteFinish with a null response and an empty VolleyError.
                volleyRequest.deliverError(new VolleyError());
            }
        }

        void retry() {
            Activity activity = weakActivity.get();
            if (request == null || activity == null) {
                return;
            }
            // Re-runs with one fewer retry and the same listener, which gets onExecuteBefore again
            // and a new pending context.
            request.execute(activity, retryCount - 1, listener);
        }
    }

    private static class RetryLoginHandler<T extends Response> extends OAuthLoginHandler {
        final RequestContext<T> retryContext;

        RetryLoginHandler(RequestContext<T> context) {
            this.retryContext = context;
        }

        @Override
        public void run(boolean success) {
            if (retryContext != null) {
                if (success) {
                    retryContext.retry();
                } else {
                    retryContext.cancel();
                }
            }
        }
    }

    /**
     * Read when a response arrives, so the change also affects executions already in flight.
     */
    public void setRetryLoginError(boolean retryLoginError) {
        this.retryLoginError = retryLoginError;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Provides one RequestQueue for the whole process, created on first use.
     */
    private static class VolleyQueue {

        private static VolleyQueue sharedInstance = null;
        private RequestQueue requestQueue;
        private Context mCtx;

        private VolleyQueue(Context context) {
            // Keeps only the application context, so the first caller's activity is not retained.
            mCtx = context.getApplicationContext();
            requestQueue = getRequestQueue();
        }

        /**
         * Synchronized so that concurrent first calls create a single instance; later calls ignore
         * their context argument.
         */
        public static synchronized VolleyQueue getInstance(Context context) {
            if (sharedInstance == null) {
                sharedInstance = new VolleyQueue(context);
            }
            return sharedInstance;
        }

        public RequestQueue getRequestQueue() {
            // The queue is created and started lazily; the constructor calls this, so it already
            // exists once getInstance returns.
            if (requestQueue == null) {
                requestQueue = DefaultRequestQueueFactory.create(mCtx);
                requestQueue.start();
            }
            return requestQueue;
        }
    }
}
