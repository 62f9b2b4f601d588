// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (see README): the service that
// the host hands a new registration token to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {}
}
