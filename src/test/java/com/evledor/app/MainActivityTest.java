package com.evledor.app;

import static com.evledor.app.Harness.HOME;
import static com.evledor.app.Harness.launch;
import static com.evledor.app.Harness.launcher;
import static com.evledor.app.Harness.request;
import static com.evledor.app.Harness.root;
import static com.evledor.app.Harness.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String NOTICE = "0f8e2c1a-3b4d-4e5f-8a9b-0c1d2e3f4a5b";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void launcherOpensHomeWithTheCodesSettingsAndRestoresState() {
        Intent launcher = launcher();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<MainActivity> controller = launch(launcher);
        WebView web = web(controller.get());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertEquals("الطلبات والرسائل", app.getSystemService(NotificationManager.class)
                .getNotificationChannel("order_updates").getName());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getUserAgentString().endsWith(" AlaTalabAndroid/1.0.9"));
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

        shadowOf(web).pushEntryToHistory(HOME + "orders");
        controller.recreate();
        WebView restored = web(controller.get());
        assertEquals(HOME + "orders", shadowOf(restored).getLastLoadedUrl());
        assertEquals(HOME + "orders", restored.getUrl());
    }

    @Test public void noticeIntentsOpenNoticesAtStartAndWhileOpen() {
        Intent own = launcher().putExtra(MobileAlerts.OPEN_NOTICES, true)
                .putExtra("notice_id", NOTICE);
        ActivityController<MainActivity> controller = launch(own);
        assertEquals(HOME + "#notifications/" + NOTICE,
                shadowOf(web(controller.get())).getLastLoadedUrl());

        controller.newIntent(launcher().putExtra("open_notices", "1"));
        assertEquals(HOME + "#notifications", shadowOf(web(controller.get())).getLastLoadedUrl());
    }

    @Test public void onlyALowercaseNoticeIdIsAppendedAndExtrasAreUsedOnce() {
        ActivityController<MainActivity> controller = launch(launcher());
        WebView web = web(controller.get());
        Intent upper = launcher().putExtra("open_notices", "1")
                .putExtra("notice_id", NOTICE.toUpperCase());
        controller.newIntent(upper);
        assertEquals(HOME + "#notifications", shadowOf(web).getLastLoadedUrl());
        controller.newIntent(launcher().putExtra("open_notices", "true")
                .putExtra("notice_id", NOTICE));
        assertEquals(HOME + "#notifications", shadowOf(web).getLastLoadedUrl());

        Intent once = launcher().putExtra(MobileAlerts.OPEN_NOTICES, true)
                .putExtra("notice_id", NOTICE);
        controller.newIntent(once);
        web.loadUrl(HOME);
        controller.newIntent(once);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void loadProblemsShowTheProblemViewWhoseRetryReloadsHome() {
        MainActivity activity = launch(launcher()).get();
        WebView web = web(activity);
        ViewGroup problem = (ViewGroup) root(activity).getChildAt(1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(View.GONE, problem.getVisibility());

        client.onReceivedError(web, request(HOME, true, false, "GET"), null);
        assertEquals(View.VISIBLE, problem.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        web.loadUrl(HOME + "orders");
        problem.getChildAt(2).performClick();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, problem.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        client.onReceivedHttpError(web, request(HOME, true, false, "GET"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.VISIBLE, problem.getVisibility());
        client.onPageStarted(web, "https://other.example/", null);
        assertEquals(View.VISIBLE, problem.getVisibility());
        client.onPageStarted(web, HOME, null);
        assertEquals(View.GONE, problem.getVisibility());

        boolean[] cancelled = new boolean[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        client.onReceivedSslError(web, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://other.example/"));
        assertTrue(cancelled[0]);
        assertEquals(View.GONE, problem.getVisibility());
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME));
        assertEquals(View.VISIBLE, problem.getVisibility());
    }

    @Test public void onlyMainFrameFailuresFromStatus400OnCount() {
        MainActivity activity = launch(launcher()).get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, request(HOME + "frame", false, false, "GET"), null);
        client.onReceivedHttpError(web, request(HOME + "img.png", false, false, "GET"),
                new WebResourceResponse("image/png", null, 500, "Error", null, null));
        client.onReceivedHttpError(web, request(HOME, true, false, "GET"),
                new WebResourceResponse("text/html", null, 204, "No Content", null, null));
        assertEquals(View.GONE, root(activity).getChildAt(1).getVisibility());
    }

    @Test public void backGoesBackInThePageUnlessTheProblemViewShows() {
        MainActivity activity = launch(launcher()).get();
        WebView web = web(activity);
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).getWebViewClient().onReceivedError(web, request(HOME, true, false, "GET"), null);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test public void tappedLinksAreRoutedAndEverythingElseIsBlocked() {
        MainActivity activity = launch(launcher()).get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "orders", true, true, "GET")));
        assertTrue(client.shouldOverrideUrlLoading(web,
                request(HOME + "android-notification-settings", true, true, "GET")));
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+12345678", true, true, "GET")));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12345678", Uri.decode(dial.getDataString()));

        assertTrue(client.shouldOverrideUrlLoading(web,
                request("https://maps.example/place", true, true, "GET")));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://maps.example/place"), view.getData());

        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web,
                request("https://maps.example/place", true, true, "GET")));
        assertEquals("تعذّر فتح الرابط", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:0123456789", true, true, "GET")));
        assertEquals("تعذّر فتح لوحة الاتصال", ShadowToast.getTextOfLatestToast());
    }

    @Test public void linkRulesNeedTheAppHostAGestureAMainFrameAndAPlainNumber() {
        MainActivity activity = launch(launcher()).get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request(
                "https://127.0.0.1:443/android-notification-settings", true, false, "GET")));
        String[] blocked = {"http://127.0.0.1/", "tel:555-1234", "tel:1234567890123456",
                "mailto:a@b.example", "intent://x#Intent;end"};
        for (String url : blocked) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url, true, true, "GET")));
        }
        assertTrue(client.shouldOverrideUrlLoading(web,
                request("https://maps.example/", false, true, "GET")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:12345678", true, false, "GET")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        String[] elsewhere = {"https://user@127.0.0.1/", "https://127.0.0.1:8443/",
                "https://127.0.0.2/"};
        for (String url : elsewhere) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url, true, true, "GET")));
            assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());
        }
    }

    @Test public void locationPromptsFromTheAppHostFollowThePermission() {
        ActivityController<MainActivity> controller = launch(launcher());
        MainActivity activity = controller.get();
        List<String> answers = new ArrayList<>();
        android.webkit.WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://other.example",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        chrome.onGeolocationPermissionsShowPrompt("https://127.0.0.1",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        chrome.onGeolocationPermissionsShowPrompt("https://127.0.0.1",
                (origin, allow, retain) -> answers.add("second " + allow));
        assertEquals(List.of("https://other.example false false", "second false"), answers);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, asked.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), List.of(asked.requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(10, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("https://127.0.0.1 true false", answers.get(2));
        chrome.onGeolocationPermissionsShowPrompt("https://127.0.0.1",
                (origin, allow, retain) -> answers.add("granted " + allow));
        assertEquals("granted true", answers.get(3));
    }

    @Test public void aPromptStillWaitingAtDestroyIsDenied() {
        ActivityController<MainActivity> controller = launch(launcher());
        List<Boolean> answers = new ArrayList<>();
        shadowOf(web(controller.get())).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "https://127.0.0.1", (origin, allow, retain) -> answers.add(allow));
        controller.pause().stop().destroy();
        assertEquals(List.of(false), answers);
    }
}
