/*
 * Starts token registration from Unity only when Google Play services are available, checked
 * against the current Unity activity.
 */
package com.lanrotor.herostores;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

public class gcm {
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        // Any result other than SUCCESS, including one the user could resolve, skips registration.
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    public void registToken() {
        if (checkPlayServices()) {
            Intent intent = new Intent(UnityPlayer.currentActivity, RegistrationIntentService.class);
            UnityPlayer.currentActivity.startService(intent);
        }
    }
}
