/*
 * Tests CafeResponseLoader against an ApiServer that serves cafes 301 and 302 to anyone and cafes
 * 303 and 304 to members only. The server is reached through the HTTP proxy properties. Results
 * come back as LoadedEvent on the shared bus from a() and are collected in events. Each test sets
 * its cafe through b.a, calls load or executes a request, and then waits with await for the event
 * count it expects.
 */
package com.naver.glink.android.sdk.api;

import static com.lanrotor.herostores.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.naver.glink.android.sdk.GlinkConfigure;
import com.naver.glink.android.sdk.b;
import com.naver.glink.android.sdk.util.a;
import com.naver.glink.android.sdk.util.f;
import com.squareup.otto.Subscribe;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The cafe load and the login retry, against the API stand-in reached as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class CafeResponseLoaderTest {
    private ApiServer server;
    private Activity activity;
    private final List<CafeResponseLoader.LoadedEvent> events = new ArrayList<>();
    private final Object subscriber = new Object() {
        @Subscribe
        public void onLoaded(CafeResponseLoader.LoadedEvent event) {
            events.add(event);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which port() reads back. A ":members" suffix
        // marks a cafe that needs a login.
        server = new ApiServer(0, "301", "302", "303:members", "304:members");
        // These JVM properties send plain HTTP connections to the local server, so the requests
        // keep their configured hosts.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bus is static and shared, so tearDown must unregister this subscriber. Otherwise
        // later tests would also feed this test's list.
        a.a().register(subscriber);
    }

    @After
    public void tearDown() {
        a.a().unregister(subscriber);
        server.stop();
    }

    private static void configureCafe(int cafeId) {
        // Replaces the whole configuration; every test here uses the DEV build phase with its own
        // cafe id.
        b.a(GlinkConfigure.BuildPhase.DEV, "client", "secret", "game", cafeId);
    }

    @Test
    public void loadCachesTheCafeUntilItsIdChanges() {
        configureCafe(301);
        CafeResponseLoader.load(activity);
        await(() -> events.size() == 1);
        Responses.CafeResponse cafe = events.get(0).cafeResponse;
        assertEquals(301, cafe.cafeId);
        assertNull(events.get(0).error);
        assertSame(cafe, CafeResponseLoader.getCafeResponse());

        // For an id that is already loaded, the event is expected at once with the cached object,
        // so no await is needed.
        CafeResponseLoader.load(activity);
        assertEquals(2, events.size());
        assertSame(cafe, events.get(1).cafeResponse);

        // A new cafe id bypasses the cache and goes to the server again.
        configureCafe(302);
        CafeResponseLoader.load(activity);
        await(() -> events.size() == 3);
        assertEquals(302, events.get(2).cafeResponse.cafeId);
    }

    @Test
    public void anUnknownCafeIsPostedWithItsErrorAndNotCached() {
        // The server was not started with 399, so it puts a 404 error in the body.
        configureCafe(399);
        CafeResponseLoader.load(activity);
        await(() -> events.size() == 1);
        // The server's error is carried inside cafeResponse, not in the event's error field.
        GlinkError error = events.get(0).cafeResponse.getError();
        assertEquals("404", error.code);
        assertFalse(error.isAuthenticationError());

        // A failed answer is not cached: a second load asks again and yields a different object.
        CafeResponseLoader.load(activity);
        await(() -> events.size() == 2);
        assertNotSame(events.get(0).cafeResponse, events.get(1).cafeResponse);
    }

    @Test
    public void aMembersCafeLogsInAndAsksAgain() throws Exception {
        // Cafe 303 is for members only. The first answer carries the authentication error, the
        // loader is expected to log in and ask again, and only the second answer is posted.
        configureCafe(303);
        CafeResponseLoader.load(activity);
        await(() -> events.size() == 1);
        assertEquals(303, events.get(0).cafeResponse.cafeId);
        assertTrue(f.a(activity));
        // The sleep and one more looper pass give a late extra event time to arrive, so a count of
        // 1 shows that only one event was posted.
        Thread.sleep(300);
        await(() -> true);
        assertEquals(1, events.size());
    }

    @Test
    public void withNoRetriesLeftOrNoLoginRetryTheAuthenticationErrorReachesTheListener() {
        configureCafe(304);
        RequestTest.Outcome<Responses.CafeResponse> outcome = new RequestTest.Outcome<>();
        // With 0 as the extra argument, the authentication error is expected to reach the listener
        // inside the response, not as a VolleyError.
        Requests.cafeRequest().execute(activity, 0, outcome);
        await(() -> outcome.calls == 1);
        assertTrue(outcome.response.getError().isAuthenticationError());

        Request<Responses.CafeResponse> noLoginRetry = Requests.cafeRequest();
        noLoginRetry.setRetryLoginError(false);
        noLoginRetry.execute(activity, outcome);
        await(() -> outcome.calls == 2);
        assertTrue(outcome.response.getError().isAuthenticationError());
        // Neither call logged in, because the first passed 0 and the second turned the login retry
        // off.
        assertFalse(f.a(activity));
    }

    @Test
    public void aFailedLoginHandsTheListenerAnError() {
        configureCafe(304);
        // A finishing activity gets no dialog from g.a. Here the login is expected to fail, and
        // the listener sees a null response and a non-null error.
        activity.finish();
        RequestTest.Outcome<Responses.CafeResponse> outcome = new RequestTest.Outcome<>();
        Requests.cafeRequest().execute(activity, outcome);
        await(() -> outcome.calls == 1);
        assertNull(outcome.response);
        assertTrue(outcome.error != null);
    }
}
