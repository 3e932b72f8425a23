/*
 * Turns each incoming push message into a system notification and then tells the running Unity
 * scene about it. onMessageReceived copies the sound and vibrate flags from the bundle into fields
 * and passes on the title and text. sendNotification builds a notification that opens the app's
 * launch activity and posts it, then signals Unity on the UI thread.
 */
package com.lanrotor.herostores;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class MyGcmListenerService extends GcmListenerService {
    /**
     * Instance state shared by both methods; a message without the key keeps whatever value an
     * earlier message set on this instance.
     */
    boolean sound = false;
    boolean vibrate = false;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String title = data.getString("title");
        String message = data.getString("alert");
        // Any non-zero integer enables the flag, for example "1" or "2", and "0" disables it; a
        // non-numeric string makes parseInt throw NumberFormatException.
        if(data.containsKey("sound"))
            sound = Integer.parseInt(data.getString("sound"))!=0;
        if(data.containsKey("vibrate"))
            vibrate = Integer.parseInt(data.getString("vibrate"))!=0;
        sendNotification(title, message);
    }

    private void sendNotification(String title, String message) {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.lanrotor.herostores");
        // With CLEAR_TOP and SINGLE_TOP, a launch activity already running in the task is brought
        // forward and gets the intent instead of a new copy being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.pushicon)
                .setContentText(message)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Sound and vibration only between 9:00 and 22:59
        Calendar cal = Calendar.getInstance();
        if (cal.get(Calendar.HOUR_OF_DAY) >= 9 && cal.get(Calendar.HOUR_OF_DAY) <= 22) {
            if (sound && vibrate) {
                notificationBuilder.setSound(defaultSoundUri);
                // The pattern {0, 1000} means no initial delay, then vibrate for one second.
                notificationBuilder.setVibrate(new long[]{0, 1000});
            }
            else if (sound) {
                notificationBuilder.setSound(defaultSoundUri);
            } else if (vibrate) {
                notificationBuilder.setVibrate(new long[]{0, 1000});
            }
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID of 0 means each new message replaces the notification left by the previous
        // one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        try {
            if (UnityPlayer.currentActivity != null) {
                // The Unity call is posted to the activity's UI thread rather than made from this
                // service's thread.
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage("Director", "GCMReceived", "");
                    }
                });
            }
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
