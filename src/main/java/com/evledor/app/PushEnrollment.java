/*
 * Registers the device's push token with the server for the current login session and limits how
 * often that is retried. sync hashes the cookie to spot a new session, then fetches the token on a
 * single thread and records when the server confirmed it. clear and a session change bump a
 * generation counter so late replies are ignored. onNewToken only marks the registration as stale;
 * the next sync, which holds the cookie, sends the new token.
 */
package com.evledor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushEnrollment extends FirebaseMessagingService {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Six hours, or 21,600,000 ms, between successful registrations of the same session.
     */
    private static final long REFRESH_INTERVAL = 6 * 60 * 60_000L;
    /**
     * Guarded by the class lock; nextAttempt throttles new attempts, and generation voids replies
     * from an older session.
     */
    private static boolean registering;
    private static int generation;
    private static long nextAttempt;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("firebase_push", Context.MODE_PRIVATE);
    }

    static synchronized void sync(Context context, String cookie) {
        // Skipped when alerts cannot be shown or no Firebase app is set up.
        if (!MobileAlerts.canNotify(context) || FirebaseApp.getApps(context).isEmpty()) return;
        String fingerprint = MobileAlerts.fingerprint(cookie);
        SharedPreferences preferences = prefs(context);
        // A new session starts fresh: older replies are voided, the throttle resets and the last
        // success is forgotten, so registration runs now.
        if (!fingerprint.equals(preferences.getString("session", ""))) {
            generation++;
            nextAttempt = 0;
            preferences.edit().putString("session", fingerprint).remove("enabled_at").apply();
        }

        long now = System.currentTimeMillis();
        // Example: a success at time T blocks calls until T + 21,600,000 ms, and any attempt
        // blocks the next one for 30 seconds whatever its outcome.
        if (registering || now < nextAttempt
                || now - preferences.getLong("enabled_at", 0) < REFRESH_INTERVAL) return;
        registering = true;
        nextAttempt = now + 30_000;
        int currentGeneration = generation;
        // The completion runs on the single executor thread, not on the main thread, so the
        // blocking request is allowed here.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(executor, task -> {
            try {
                if (!task.isSuccessful()) return;
                JSONObject response = MobileAlerts.request(
                    "/api/mobile-notifications/push",
                    cookie,
                    null,
                    new JSONObject().put("token", task.getResult())
                );
                synchronized (PushEnrollment.class) {
                    // The time is saved only if the session is unchanged and the server reports
                    // the token as enabled; otherwise the next sync after the throttle tries
                    // again.
                    if (currentGeneration != generation || response == null
                            || !response.optBoolean("enabled")) return;
                    preferences.edit().putLong("enabled_at", System.currentTimeMillis()).apply();
                }
            } catch (IOException | JSONException error) {
                Log.w("AlaTalabAlerts", "Firebase enrollment failed: "
                    + error.getClass().getSimpleName());
            } finally {
                // Cleared on every exit path so a failed attempt does not block later syncs.
                synchronized (PushEnrollment.class) { registering = false; }
            }
        });
    }

    static synchronized void clear(Context context) {
        generation++;
        nextAttempt = 0;
        // Removes the stored session fingerprint too, so the next sync bumps the generation again
        // and registers at once.
        prefs(context).edit().clear().apply();
    }

    @Override public void onNewToken(String token) {
        synchronized (PushEnrollment.class) {
            // Dropping the throttle and the last success makes the next sync send the new token at
            // once.
            nextAttempt = 0;
            prefs(this).edit().remove("enabled_at").apply();
        }
    }
}
