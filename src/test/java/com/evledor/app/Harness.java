package com.evledor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.evledor.stub.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as the launcher does, and hands its views, web requests and server to tests. */
final class Harness {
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

    static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    /** The page's own request for url, as the WebView hands it to the activity's client. */
    static void pageRequests(Activity activity, String url, String method) {
        WebView web = web(activity);
        shadowOf(web).getWebViewClient().shouldInterceptRequest(
                web, request(url, false, false, method));
    }

    static WebResourceRequest request(
            String url, boolean mainFrame, boolean gesture, String method) {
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
        if (server == null) {
            server = new StandInServer(
                    System.getProperty("stub.keystore"), System.getProperty("stub.password"));
        }
        return server;
    }

    static void stopServer() {
        server.stop();
        server = null;
    }

    /** Waits for the app's background threads, running what they post to the main thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(20);
        }
    }
}
