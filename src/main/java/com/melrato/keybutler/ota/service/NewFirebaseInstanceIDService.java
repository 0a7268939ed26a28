/*
 * Receives Firebase token refreshes and only logs whether a token was returned; this code neither
 * stores nor sends the token.
 */
package com.melrato.keybutler.ota.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NewFirebaseInstanceIDService
    extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
        super.onTokenRefresh();

        String refreshToken =FirebaseInstanceId.getInstance().getToken();
        // The token itself is not written to the log.
        Log.d("FCM", "Token:"+(refreshToken != null ? "<received>" : "null"));
    }
}
