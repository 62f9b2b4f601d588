/*
 * Keeps account alerts coming without a push service. sync trades the session cookie for a device
 * token on a background thread, schedule queues JobScheduler jobs that run MobileNoticeJob, and
 * poll asks for counts newer than a stored cursor, then posts one notification that each new one
 * replaces. The token, session fingerprint, cursor and expiry live in one private preferences file
 * and are read and written under the class lock. The generation counter lets clear void
 * enrollments that are still in flight. schedule and poll do nothing until sync has stored a
 * token.
 */
package com.evledor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class MobileAlerts {
    /**
     * The host can be overridden through a JVM system property; every request and the Origin
     * header use this value.
     */
    public static final String ORIGIN =
        "https://" + System.getProperty("evledor.host", "203.0.113.10");
    public static final String OPEN_NOTICES = "com.evledor.app.OPEN_NOTICES";
    public static final String NOTICE_KIND = "com.evledor.app.NOTICE_KIND";
    /**
     * Written outside this class; when true, poll skips its work and sync asks only for the
     * periodic job, not the quick follow-up jobs.
     */
    public static volatile boolean foreground;

    private static final String CHANNEL = "order_updates";
    /**
     * One fixed notification id, so each new notice replaces the last one and clear can remove it.
     */
    private static final int NOTICE = 45;
    private static final int PERIODIC_JOB = 43;
    private static final int SOON_JOB = 44;
    private static final int INITIAL_JOB = 46;
    /**
     * A single thread, so enrollments run one at a time.
     */
    private static final ExecutorService enrollment = Executors.newSingleThreadExecutor();
    /**
     * Both fields are guarded by the class lock; registering blocks a second enrollment while one
     * is running, and generation is bumped by clear so a late enrollment result is thrown away.
     */
    private static boolean registering;
    private static int generation;

    private MobileAlerts() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mobile_notifications", Context.MODE_PRIVATE);
    }

    public static void createChannel(Context context) {
        // Channels exist only from API 26; older versions use the builder defaults set in show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL,
            adminApp(context) ? "تنبيهات الإدارة" : "الطلبات والرسائل",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static boolean canNotify(Context context) {
        // From API 33, posting needs the runtime permission; without it nothing is synced,
        // scheduled or polled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A channel that has not been created yet counts as allowed; only a channel the user set
        // to no importance blocks alerts.
        return manager.areNotificationsEnabled()
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || manager.getNotificationChannel(CHANNEL) == null
                || manager.getNotificationChannel(CHANNEL).getImportance()
                    != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * Returns true exactly once for each preferences store, so the caller prompts for permission
     * only the first time; the flag is set before any prompt is shown.
     */
    public static synchronized boolean firstPermissionRequest(Context context) {
        SharedPreferences preferences = prefs(context);
        if (preferences.getBoolean("asked", false)) return false;
        preferences.edit().putBoolean("asked", true).apply();
        return true;
    }

    public static synchronized void sync(Context context, String cookie) {
        // Only a hash of the cookie is kept, so a changed login shows up as a different
        // fingerprint and forces a new enrollment.
        if (cookie == null || !canNotify(context)) return;
        SharedPreferences preferences = prefs(context);
        String fingerprint = fingerprint(cookie);
        // Same session and an expiry still in the future: no network call, just make sure the
        // periodic job exists.
        if (fingerprint.equals(preferences.getString("session", ""))
                && preferences.getLong("expiresAt", 0) > System.currentTimeMillis()) {
            schedule(context, false);
            return;
        }
        // An enrollment is already running; this call is dropped rather than queued, and a later
        // sync will try again.
        if (registering) return;

        registering = true;
        // Captured so the background task can tell whether clear ran while its request was in
        // flight.
        int currentGeneration = generation;
        enrollment.execute(() -> {
            try {
                // A cookie is passed, so request sends a POST; a null result means the server
                // answered 401 or 403 and nothing is stored.
                JSONObject registration = request(alertPath(context) + "/device", cookie, null, null);
                if (registration == null) return;
                String token = registration.getString("token");
                // Only a token of exactly 64 lowercase hex characters is kept; anything else is
                // ignored without storing state.
                if (!token.matches("[0-9a-f]{64}")) return;
                synchronized (MobileAlerts.class) {
                    // clear ran after this enrollment started, so its token must not bring back
                    // the state that clear removed.
                    if (currentGeneration != generation) return;
                    // A missing cursor or expiresAt makes getLong throw JSONException before
                    // apply, so a partial registration is never stored.
                    preferences.edit()
                        .putString("token", token)
                        .putString("session", fingerprint)
                        .putLong("cursor", registration.getLong("cursor"))
                        .putLong("expiresAt", registration.getLong("expiresAt"))
                        .apply();
                    // When the app is in the background, the quick jobs are also queued so the
                    // first poll runs soon after enrolling.
                    schedule(context, !foreground);
                }
            } catch (IOException | JSONException error) {
                Log.w("AlaTalabAlerts", "Device enrollment failed: "
                    + error.getClass().getSimpleName());
            } finally {
                // Runs on every exit path, including the early returns, so a failed or rejected
                // enrollment never blocks later syncs.
                synchronized (MobileAlerts.class) { registering = false; }
            }
        });
    }

    public static synchronized void clear(Context context) {
        // Bumping the generation voids any enrollment still in flight; poll instead spots a
        // cleared token by comparing it.
        generation++;
        prefs(context).edit()
            .remove("token").remove("session").remove("cursor").remove("expiresAt").apply();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC_JOB);
        scheduler.cancel(SOON_JOB);
        scheduler.cancel(INITIAL_JOB);
        context.getSystemService(NotificationManager.class).cancel(NOTICE);
    }

    public static synchronized void schedule(Context context, boolean soon) {
        // Without a stored token there is nothing to poll with, so no job is queued.
        if (!canNotify(context)
                || prefs(context).getString("token", "").isEmpty()) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        ComponentName component = new ComponentName(context, MobileNoticeJob.class);
        // Queued only when missing; resubmitting on every sync would replace the pending job. The
        // 15-minute period is the shortest that JobScheduler allows.
        if (scheduler.getPendingJob(PERIODIC_JOB) == null) {
            submit(
                scheduler,
                new JobInfo.Builder(PERIODIC_JOB, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(15 * 60_000)
                    .build()
            );
        }
        // A one-off poll that runs between 45 and 90 seconds after enrollment, unless one is
        // already pending.
        if (soon && scheduler.getPendingJob(SOON_JOB) == null) {
            submit(
                scheduler,
                new JobInfo.Builder(SOON_JOB, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(45_000)
                    .setOverrideDeadline(90_000)
                    .build()
            );
        }
        // Regular app only: a job with no delay, so the first poll runs as soon as a network is
        // available.
        if (soon && !adminApp(context) && scheduler.getPendingJob(INITIAL_JOB) == null) {
            JobInfo.Builder initial = new JobInfo.Builder(INITIAL_JOB, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // Expedited jobs exist only from API 31 and cannot carry a minimum latency, which is
            // why this job sets none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                initial.setExpedited(true);
            }
            // The system can refuse an expedited job, for example when the expedited quota is used
            // up; the same job is then retried as an ordinary one.
            if (!submit(scheduler, initial.build())
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                submit(scheduler, initial.setExpedited(false).build());
            }
        }
    }

    private static boolean submit(JobScheduler scheduler, JobInfo job) {
        // schedule returns RESULT_SUCCESS or RESULT_FAILURE; only the job id is logged on failure.
        boolean scheduled = scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
        if (!scheduled) Log.w("AlaTalabAlerts", "Job scheduling failed: " + job.getId());
        return scheduled;
    }

    static void poll(Context context) throws IOException, JSONException {
        // Called on the job's worker thread; exceptions propagate so MobileNoticeJob can ask for a
        // retry.
        if (foreground || !canNotify(context)) return;
        SharedPreferences preferences = prefs(context);
        String token;
        long cursor;
        // Token and cursor are read together so they cannot come from two different enrollments.
        synchronized (MobileAlerts.class) {
            token = preferences.getString("token", "");
            cursor = preferences.getLong("cursor", 0);
        }
        if (token.isEmpty()) return;
        // The network call runs outside the lock so sync and clear are not blocked for up to the
        // two timeouts; for example, cursor 0 gives the path "?after=0".
        JSONObject result = request(
            alertPath(context) + "?after=" + cursor, null, token, null
        );
        synchronized (MobileAlerts.class) {
            // The result is dropped if onStopJob interrupted this thread, or if clear, a new
            // enrollment or another poll changed the token or cursor meanwhile, so stale counts
            // never show and the cursor never moves back.
            if (Thread.currentThread().isInterrupted()
                    || !token.equals(preferences.getString("token", ""))
                    || cursor != preferences.getLong("cursor", 0)) return;
            // The token was rejected with 401 or 403, so all state and jobs are removed until the
            // next sync enrolls again.
            if (result == null) {
                clear(context);
                return;
            }
            // Checked again because the app may have come to the foreground, or the permission may
            // have been revoked, during the request.
            if (foreground || !canNotify(context)) return;

            // Missing fields throw JSONException before the cursor moves, so the same range is
            // fetched on the retry.
            int orders = result.getInt("orderUpdates");
            int messages = result.getInt("chatMessages");
            if (orders > 0 || messages > 0) {
                show(
                    context,
                    orders,
                    messages,
                    result.optString("kind"),
                    result.optString("noticeId")
                );
            }
            // The cursor advances only after the notification is posted, so a failure before this
            // point repeats the range instead of skipping it.
            preferences.edit().putLong("cursor", result.getLong("cursor")).apply();
        }
    }

    private static boolean adminApp(Context context) {
        // The same code serves two packages; the admin package name switches the endpoint, channel
        // name, title and texts.
        return "com.evledor.admin".equals(context.getPackageName());
    }

    private static String alertPath(Context context) {
        return adminApp(context)
            ? "/api/admin-mobile/alerts"
            : "/api/mobile-notifications";
    }

    static JSONObject request(
        String path, String cookie, String token, JSONObject body
    ) throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path)
            .openConnection();
        // Redirects are not followed, so a redirect status falls through to the IOException below
        // rather than going to another host.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        try {
            // A cookie means a POST with a JSON body; otherwise a GET that sends the device token
            // as a bearer credential.
            if (cookie != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Origin", ORIGIN);
                connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // A null body is sent as an empty JSON object; the fixed length avoids chunked
                // transfer.
                byte[] bytes = (body == null ? "{}" : body.toString())
                    .getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            } else {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            int status = connection.getResponseCode();
            // Auth failures return null instead of throwing; callers read null as "session or
            // token no longer valid".
            if (status == 401 || status == 403) return null;
            if (status == 200 || status == 201) {
                try (
                    InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()
                ) {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Bodies are capped at 8192 bytes: eight full 1024-byte reads reach
                        // exactly 8192 and still pass, while any further byte throws.
                        if (output.size() + count > 8192) {
                            throw new IOException("Invalid notification response.");
                        }
                        output.write(buffer, 0, count);
                    }
                    return new JSONObject(
                        new String(output.toByteArray(), StandardCharsets.UTF_8)
                    );
                }
            }
            // Any other status, including redirects and server errors, becomes an IOException,
            // which the job treats as a reason to retry.
            throw new IOException("Notification HTTP " + status);
        } finally {
            // Runs whether the call returns null, returns a result or throws.
            connection.disconnect();
        }
    }

    static String fingerprint(String value) {
        try {
            // SHA-256 of the value's bytes, Base64 without line breaks, always a 44-character
            // string; the cookie itself is never stored.
            return Base64.encodeToString(
                MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.US_ASCII)),
                Base64.NO_WRAP
            );
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(error);
        }
    }

    private static String message(int orders, int messages, String kind) {
        // Order matters: both kinds of update share one text, then messages (singular or plural),
        // then more than one order update; only a single order update looks at kind.
        if (orders > 0 && messages > 0) return "عندك تحديثات على طلباتك ورسائل جديدة.";
        if (messages > 0) return messages == 1
            ? "وصلتك رسالة جديدة." : "وصلتك رسائل جديدة.";
        if (orders > 1) return "عندك تحديثات جديدة على طلباتك.";
        // kind comes from optString, so an absent field is an empty string and falls to the
        // default text.
        switch (kind) {
            case "new_order": return "وصلك طلب خدمة جديد.";
            case "new_support": return "وصلتك شكوى جديدة.";
            case "support_reply": return "وصلك رد من الدعم.";
            case "new_provider": return "في مزوّد جديد بانتظار الاعتماد.";
            case "new_offer": return "وصلك عرض سعر جديد.";
            case "offer_accepted": return "تم اعتماد عرض السعر.";
            case "order_onway": return "المزوّد صار عالطريق.";
            case "order_done": return "في تحديث على إتمام الطلب والدفع.";
            case "order_cancelled": return "تم إلغاء طلب.";
            default: return "في تحديث جديد بحسابك.";
        }
    }

    private static void show(
        Context context, int orders, int messages, String kind, String identifier
    ) {
        Intent intent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        // With no launch activity, no notification is posted.
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(OPEN_NOTICES, true)
            .putExtra(NOTICE_KIND, kind)
            .putExtra("notice_id", identifier);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, matching the single notification id.
        PendingIntent target = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Before API 26 there are no channels, so sound, vibration and lights come from the
        // builder defaults.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, CHANNEL)
            : new Notification.Builder(context).setDefaults(Notification.DEFAULT_ALL);
        // Several admin order alerts get their own summary text instead of the shared order
        // wording.
        String body = adminApp(context) && orders > 1
            ? "في تنبيهات جديدة في لوحة الإدارة."
            : message(orders, messages, kind);
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(adminApp(context) ? "عالطلب للإدارة" : "عالطلب")
            .setContentText(body)
            .setContentIntent(target)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE);
        // Notifies under the fixed id, so an alert already shown is replaced rather than stacked.
        context.getSystemService(NotificationManager.class).notify(NOTICE, builder.build());
    }
}
