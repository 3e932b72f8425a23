/*
 * Fetches a push token in the background and hands it to the Unity scene. onHandleIntent asks
 * InstanceID for a token, keeps it in a field, and posts a runnable that sends it to the Director
 * object's GcmTokenCallback.
 */
package com.lanrotor.herostores;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {
    /**
     * Written on the IntentService worker thread and read later inside the UI-thread runnable.
     */
    String token = null;
    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            // The token is delivered on the UI thread, only while a Unity activity exists, and only
            // if getToken returned non-null.
            if (UnityPlayer.currentActivity == null) return;
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (token != null) {
                        UnityPlayer.UnitySendMessage("Director", "GcmTokenCallback", token);
                    }
                }
            });
        }
        catch (IOException e) {
            // On IOException no token is sent to Unity.
            e.printStackTrace();
        }
    }
}
