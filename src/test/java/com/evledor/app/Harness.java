/*
 * Shared fixtures for the Robolectric tests. A single StandInServer lives in a static field across
 * tests: server() starts it lazily and stopServer clears it so the next call starts another. Views
 * are found by position under the content view, web requests are synthetic objects passed straight
 * to the WebView client, and await idles the main looper while polling a condition.
 */
package com.evledor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PersistableBundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.evledor.stub.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as the launcher does, and hands its views, web requests and server to tests. */
final class Harness {
    /**
     * Base of every URL the tests load, compare or set cookies on.
     */
    static final String HOME = "https://127.0.0.1/";
    private static StandInServer server;

    private Harness() {}

    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Child 0 of the content view is the activity's root ViewGroup; its child 0 is the WebView and
     * child 1 the problem view.
     */
    static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    /** The page's own request for url, as the WebView hands it to the activity's client. */
    static void pageRequests(Activity activity, String url, String method) {
        WebView web = web(activity);
        // Passed as a subresource request without a gesture, the way the activity sees the page's
        // own calls such as api/notifications or api/logout.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(
                web, request(url, false, false, method));
    }

    static WebResourceRequest request(
            String url, boolean mainFrame, boolean gesture, String method) {
        // Never a redirect and with no headers; only url, frame, gesture and method vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** The stand-in server on 127.0.0.1:443, started once for the tests. */
    static StandInServer server() throws Exception {
        // Built from the stub.keystore and stub.password system properties; reused until
        // stopServer clears the field.
        if (server == null) {
            server = new StandInServer(
                    System.getProperty("stub.keystore"), System.getProperty("stub.password"));
        }
        return server;
    }

    static void stopServer() {
        // Throws NullPointerException if server() has not run since the last stop.
        server.stop();
        server = null;
    }

    /** A new signed-in session for HOME, as the web app's sign-in leaves it in the cookies. */
    static String signIn() throws Exception {
        server();
        // Two UUIDs without dashes give a new 64-character lowercase hex session on each call.
        String session = (UUID.randomUUID() + "" + UUID.randomUUID()).replace("-", "");
        // Clearing first leaves the new session as the only cookie.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(HOME, "golink_session=" + session);
        return session;
    }

    static SharedPreferences alerts() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("mobile_notifications", 0);
    }

    /** Starts the app with notifications allowed and waits for its alert and push enrollments. */
    static ActivityController<MainActivity> enrolled() throws Exception {
        // Granted before launch so enrolment starts with the launch; without the grant the app
        // enrols nothing.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = launch(launcher());
        awaitEnrollments();
        return controller;
    }

    static void awaitEnrollments() throws Exception {
        SharedPreferences push = RuntimeEnvironment.getApplication()
                .getSharedPreferences("firebase_push", 0);
        // Both must appear: a non-empty alert token and a positive push enabled_at.
        await(() -> !alerts().getString("token", "").isEmpty()
                && push.getLong("enabled_at", 0) > 0);
    }

    /** Runs MobileNoticeJob as the job scheduler would, until it has finished. */
    static ShadowJobService runJob() throws Exception {
        MobileNoticeJob job = Robolectric.buildService(MobileNoticeJob.class).create().get();
        // Job id 44 with empty extras; onStartJob must return true, meaning the job finishes later
        // through jobFinished.
        assertTrue(job.onStartJob(new JobParameters(null, null, 44, new PersistableBundle(),
                null, null, 0, false, false, false, null, null, null)));
        // Returns once jobFinished was called; the shadow then holds its reschedule flag.
        await(shadowOf(job)::getIsJobFinished);
        return shadowOf(job);
    }

    static Notification notice() {
        // Notification 45, or null when none is showing.
        return shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getNotification(45);
    }

    /** Waits for the app's background threads, running what they post to the main thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails with an AssertionError after 10 seconds; the 20 ms sleep gives background threads
        // time between looper idles.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(20);
        }
    }
}
