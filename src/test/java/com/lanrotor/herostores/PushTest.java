/*
 * Checks the push path. The hour decides whether the sound and vibrate extras take effect, a token
 * refresh and registToken start RegistrationIntentService, that service hands its token to Unity,
 * and every Manifest class names the one declared permission. The tests change the default time
 * zone and UnityPlayer.currentActivity; the time zone is restored after each test.
 */
package com.lanrotor.herostores;

import static com.lanrotor.herostores.AppStartTest.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.provider.Settings;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Captured when the test instance is created, before any test changes the default.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    /** Picks a default time zone whose wall clock now reads the given hour. */
    private static void setLocalHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is the wanted hour minus the UTC hour, wrapped into -12..11. For example,
        // wanting hour 9 when the UTC hour is 20 gives floorMod(1, 24) - 12 = -11, and GMT-11:00
        // then reads 9.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        // %+03d gives a sign and two digits, so -11 becomes GMT-11:00 and 3 becomes GMT+03:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private static Notification pushAt(int hour, String sound, String vibrate) throws Exception {
        setLocalHour(hour);
        // The sound and vibrate extras are strings. The daytime test expects "1" and "2" to turn a
        // feature on and "0" to leave it off.
        AppStartTest.startManifestService(AppStartTest.push("t", "m")
                .putExtra("sound", sound).putExtra("vibrate", vibrate));
        return AppStartTest.notification();
    }

    @Test
    public void soundAndVibrationFollowTheirKeysInTheDaytime() throws Exception {
        // The vibration pattern the service is expected to set: no delay, then 1000 ms on.
        long[] pattern = {0, 1000};
        Notification both = pushAt(9, "1", "2");
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, both.sound);
        assertArrayEquals(pattern, both.vibrate);

        // At hour 22 the keys still apply, so sound plays and vibrate "0" leaves the vibrate field
        // null.
        Notification soundOnly = pushAt(22, "1", "0");
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, soundOnly.sound);
        assertNull(soundOnly.vibrate);

        Notification vibrateOnly = pushAt(15, "0", "1");
        assertNull(vibrateOnly.sound);
        assertArrayEquals(pattern, vibrateOnly.vibrate);
    }

    @Test
    public void nightMessagesAreSilent() throws Exception {
        // Hours 23 and 8 are expected to be silent while 22 and 9 are not, which marks both edges
        // of the quiet hours.
        for (int hour : new int[]{23, 8}) {
            Notification night = pushAt(hour, "1", "1");
            // At night sound and vibrate are expected to be null even though both keys are set to
            // "1".
            assertNull(night.sound);
            assertNull(night.vibrate);
        }
    }

    @Test
    public void tokenRefreshStartsRegistrationWhileTheAppIsClosed() throws Exception {
        // A null activity means the app is not running, so registration must start without Unity's
        // activity.
        UnityPlayer.currentActivity = null;
        // The InstanceID action is resolved through the manifest, just as a push is.
        AppStartTest.startManifestService(new Intent("com.google.android.gms.iid.InstanceID")
                .setPackage(app().getPackageName()));
        // getNextStartedService returns the intents passed to startService, so this sees that the
        // refresh service started RegistrationIntentService.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void registrationSendsTheTokenToUnity() throws Exception {
        // Launching sets UnityPlayer.currentActivity, which the service needs in order to pass the
        // token to Unity.
        AppStartTest.launch();
        Intent intent = new Intent(app(), RegistrationIntentService.class);
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
        // Uses the same sender id and scope the service is expected to use, so the expected log
        // line carries the same token.
        String token = InstanceID.getInstance(app())
                .getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        String expected = "Director.GcmTokenCallback(" + token + ")";
        // The callback may come from another thread, so the test waits through await instead of
        // checking once.
        AppStartTest.await(() -> ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(log -> log.msg.equals(expected)));

        // The second half repeats the work with no Unity activity.
        UnityPlayer.currentActivity = null; // closed app: no crash, and the token is still fetched
        RegistrationIntentService closed = Robolectric.buildService(RegistrationIntentService.class)
                .create().get();
        // Calling onHandleIntent directly runs the work on the test thread, so the token field can
        // be checked right afterwards.
        closed.onHandleIntent(intent);
        assertEquals(token, closed.token);
    }

    @Test
    public void registTokenStartsRegistrationOnlyWithPlayServices() {
        AppStartTest.launch();
        // With no Play services package installed, registToken is expected to start no service.
        new gcm().registToken();
        assertNull(shadowOf(app()).getNextStartedService());

        // The only change between the two calls is this installed package, so its presence alone
        // must decide whether registration starts.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
        new gcm().registToken();
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void everyManifestClassNamesTheDeclaredPermission() throws Exception {
        // GET_PERMISSIONS fills permissions with the permissions the manifest declares, not the
        // ones it uses.
        PermissionInfo[] declared = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).permissions;
        assertEquals(1, declared.length);
        // All four Manifest classes must name the one declared permission. A different name would
        // refer to a permission the app never declares.
        for (String name : Arrays.asList(Manifest.permission.C2D_MESSAGE,
                com.example.an_billing.Manifest.permission.C2D_MESSAGE,
                com.example.an_googleplay.Manifest.permission.C2D_MESSAGE,
                com.example.androidnative.Manifest.permission.C2D_MESSAGE)) {
            assertEquals(declared[0].name, name);
        }
    }
}
