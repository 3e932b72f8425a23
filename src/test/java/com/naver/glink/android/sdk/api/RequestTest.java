/*
 * Checks what Request puts on the wire and what it hands back. A local HttpServer, set as the HTTP
 * proxy, records the method, URI, headers and body of the last request and replies with answer.
 * Each test builds a Request, executes it with an Outcome and waits through await until onFinally
 * has run. setUp sets, through b.a, the client id and secret that the headers must carry.
 */
package com.naver.glink.android.sdk.api;

import static com.lanrotor.herostores.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkConfigure;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.b;
import com.naver.glink.android.sdk.ui.a.g;
import com.naver.glink.android.sdk.util.f;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.multipart.StringPart;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** What Request sends and hands back, seen by the test's own server as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    /** Records what reaches the listener. */
    static class Outcome<T> extends RequestListener<T> {
        /**
         * volatile so that the count the callback writes is seen by the loop in await.
         */
        volatile int calls;
        T response;
        VolleyError error;

        @Override
        public void onFinally(T response, VolleyError error) {
            // super closes the dialog that onExecuteBefore opened. calls is increased last, so
            // when await sees the new count, response and error are already set.
            super.onFinally(response, error);
            this.response = response;
            this.error = error;
            calls++;
        }
    }

    /**
     * The space checks the encoding: "a b" is expected as a+b, both in the URL and in a form body.
     */
    private static final Map<String, String> QUERY = Collections.singletonMap("q", "a b");
    private static final String OPEN_API = "http://dev.openapi.naver.com";

    private HttpServer server;
    private Activity activity;
    /**
     * The server's handler thread writes these fields, and the test thread reads them after await.
     */
    private volatile String method, uri, body;
    private volatile Headers headers;
    /**
     * The default reply parses to a CafeResponse with cafeId 7. A test may replace it before
     * sending.
     */
    private volatile String answer = "{\"cafeId\":7}";

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which the proxy property reads back; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            // The body is read in full before the reply. A request with no body reads as "", which
            // the GET and DELETE test expects.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The reply is always status 200 with its exact length, so any parse error can come
            // only from the content.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // "client" and "secret" are the values the header checks expect.
        b.a(GlinkConfigure.BuildPhase.DEV, "client", "secret", "game", 1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        g.c(); // a cancelled request leaves its indicator up
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private Outcome<Responses.CafeResponse> send(int method, Map<String, String> parameters,
                                                 List<AbstractPart> parts) {
        Outcome<Responses.CafeResponse> outcome = new Outcome<>();
        // Timeout of 5000 ms; send returns only after onFinally has run once.
        new Request<>(method, OPEN_API, "/items", parameters, parts, Responses.CafeResponse.class,
                5000).execute(activity, outcome);
        await(() -> outcome.calls == 1);
        return outcome;
    }

    private static Request<Responses.CafeResponse> get(String host, String path) {
        return new Request<>(Method.GET, host, path, null, null, Responses.CafeResponse.class, 5000);
    }

    @Test
    public void getAndDeleteSendTheQueryInTheUrl() {
        // Both methods are expected to put the query in the URL and send an empty body; without a
        // login, the open API host adds the glink_open path before /items.
        for (int sent : new int[]{Method.GET, Method.DELETE}) {
            Outcome<Responses.CafeResponse> outcome = send(sent, QUERY, null);
            assertEquals(sent == Method.GET ? "GET" : "DELETE", method);
            assertEquals(OPEN_API + "/glink_open/v1/items?q=a+b", uri);
            assertEquals("", body);
            assertEquals(7, outcome.response.cafeId);
        }
        // headers hold the last request's headers, here the DELETE's. They must carry the client
        // id, the secret and the extra user agent at the end.
        assertEquals("client", headers.getFirst("X-Naver-Client-Id"));
        assertEquals("secret", headers.getFirst("X-Naver-Client-Secret"));
        assertTrue(headers.getFirst("User-Agent").endsWith(Request.getExtraUserAgent()));
    }

    @Test
    public void postAndPutSendTheQueryInTheBody() {
        for (int sent : new int[]{Method.POST, Method.PUT}) {
            Outcome<Responses.CafeResponse> outcome = send(sent, QUERY, null);
            assertEquals(sent == Method.POST ? "POST" : "PUT", method);
            assertEquals(OPEN_API + "/glink_open/v1/items", uri);
            // The same encoding as the URL query, sent as the form body instead.
            assertEquals("q=a+b", body);
            assertEquals(7, outcome.response.cafeId);
        }
    }

    @Test
    public void postSendsItsParts() {
        // With no parameters and one part, the request is expected to go out as multipart, with a
        // field named title.
        send(Method.POST, null, Collections.singletonList(new StringPart("title", "hello")));
        assertTrue(headers.getFirst("Content-Type").startsWith("multipart/form-data"));
        assertTrue(body.contains("name=\"title\""));
        assertTrue(body.contains("hello"));
    }

    @Test
    public void anAnswerThatIsNotJsonReachesTheListenerAsAnError() {
        // The server still answers 200; only the parsing fails, and that failure reaches the
        // listener as a VolleyError with a null response.
        answer = "not json";
        Outcome<Responses.CafeResponse> notJson = send(Method.GET, null, null);
        assertNull(notJson.response);
        assertTrue(notJson.error != null);
    }

    @Test
    public void cancelledRequestsReachNoListener() throws Exception {
        Outcome<Responses.CafeResponse> outcome = new Outcome<>();
        Request<Responses.CafeResponse> first = get(OPEN_API, "/first");
        Request<Responses.CafeResponse> second = get(OPEN_API, "/second");
        // Both requests are in flight before any cancel. cancel() stops only the first, and
        // cancelAllRequests with the activity is expected to cancel the second.
        first.execute(activity, outcome);
        second.execute(activity, outcome);
        first.cancel();
        assertTrue(first.isCanceled());
        assertFalse(second.isCanceled());
        Request.cancelAllRequests(activity);
        assertTrue(second.isCanceled());
        // The sleep and one looper pass let any late answer arrive. Zero calls shows that
        // cancelled requests never reach onFinally, so their dialog stays up until tearDown.
        Thread.sleep(300);
        await(() -> true);
        assertEquals(0, outcome.calls);
    }

    @Test
    public void getUrlDependsOnTheHostAndTheLogin() {
        // The REAL build phase changes the hosts. The open API host gets the glink_open prefix,
        // the cafe host gets glink, and any other host keeps the path unchanged.
        b.a(GlinkConfigure.BuildPhase.REAL, "client", "secret", "game", 1);
        GlinkConfigure.Hosts hosts = b.c().hosts;
        Request<Responses.CafeResponse> open = get(hosts.openApiHost, "/x");
        assertEquals("https://openapi.naver.com/glink_open/v1/x", open.getUrl(activity));
        assertEquals("https://up.cafe.naver.com/glink/x", get(hosts.cafeHost, "/x").getUrl(activity));
        assertEquals("http://example.com/x", get("http://example.com", "/x").getUrl(activity));

        // The test expects this login to leave a token at once. After that, the open API URL uses
        // glink instead of glink_open.
        f.a(activity, new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
            }
        });
        assertEquals("https://openapi.naver.com/glink/v1/x", open.getUrl(activity));
    }
}
