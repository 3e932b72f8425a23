/*
 * Drives the app's start under Robolectric. launch() builds HDUtil from the package's launch
 * intent, push() makes a GCM receive intent, and startManifestService runs whatever service the
 * manifest declares for an intent. These helpers are static and are reused by PushTest and by the
 * SDK tests, which also call await to wait for answers that come from other threads. The test
 * checks the notification the push service posts and the line logged under the Unity tag.
 */
package com.lanrotor.herostores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import honeydew.com.hdutil.HDUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.function.BooleanSupplier;

/**
 * The app's start: Android launches HDUtil, then one push message arrives through the manifest's
 * RECEIVE service. Run alone, it prints what reached Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static HDUtil launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() takes the activity through create, start and resume, so HDUtil's start code has
        // run before the test checks UnityPlayer.currentActivity.
        return Robolectric.buildActivity(HDUtil.class, launch).setup().get();
    }

    /** Starts the service that the manifest gives for the intent, as Android does. */
    static Service startManifestService(Intent intent) throws Exception {
        // The service is found through the manifest's intent filters rather than by class name.
        // When no service matches, resolveService returns null and this line throws.
        String name = app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Class<? extends Service> service = Class.forName(name).asSubclass(Service.class);
        // Runs create, then onStartCommand with flags 0 and start id 1, and returns the service
        // instance.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    static Intent push(String title, String alert) {
        // setPackage limits matching to this app's own services. title and alert are the extras
        // the test later expects to find in the notification.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("from", "sender").putExtra("title", title).putExtra("alert", alert);
    }

    /** Runs the main looper until done holds, waiting for answers from other threads, 10 s at most. */
    public static void await(BooleanSupplier done) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        // Works in 100 ms steps: poll lets messages that other threads posted reach the paused
        // main looper, and idle runs them. The loop stops when done holds or after 10 000 ms, and
        // the final assertion fails on a timeout.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            looper.poll(100);
            looper.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Notification notification() {
        // Reads the notification posted with id 0 and no tag. It gives null when there is none.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void launchesHDUtilAndShowsAPushMessage() throws Exception {
        // Copies log output to stdout; ShadowLog still keeps the lines for the Unity tag check at
        // the end.
        ShadowLog.stream = System.out;
        HDUtil activity = launch();
        assertSame(activity, UnityPlayer.currentActivity);

        startManifestService(push("Daily reward", "Your reward is ready"));
        // Runs the work that the service posted to the main looper, so the notification exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = notification();
        assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your reward is ready",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.pushicon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HDUtil.class.getName(), opens.getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(log -> log.msg.equals("Director.GCMReceived()")));
    }
}
