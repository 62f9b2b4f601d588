// Stand-in for Firebase Cloud Messaging's client (see README): hands out this install's
// registration token, made once and kept, where the real one gets it from Google's servers.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        // Firebase returns one shared instance; this stub builds a new one on each call.
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        return Task.call(worker, () -> {
            SharedPreferences install = context.getSharedPreferences(
                    "com.google.firebase.messaging", Context.MODE_PRIVATE);
            String token = install.getString("token", null);
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes,
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                if (!install.edit().putString("token", token).commit()) {
                    throw new IOException("The token could not be kept");
                }
            }
            return token;
        });
    }
}
