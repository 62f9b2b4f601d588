/*
 * Exercises MainActivity's WebView shell without any server: launch settings and state restore,
 * notice intents, the problem view shown on main-frame load failures, back handling, link routing
 * and geolocation prompts. Each test launches from the launcher intent, calls the WebViewClient or
 * WebChromeClient callbacks directly with requests from Harness, and checks loaded URLs, started
 * intents, toasts and permission requests through Robolectric shadows.
 */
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
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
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

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /**
     * A user tap: a main-frame GET with a gesture. false means the WebView loads the URL itself,
     * true that the app took it.
     */
    private static boolean tap(MainActivity activity, String url) {
        return client(activity).shouldOverrideUrlLoading(
                web(activity), request(url, true, true, "GET"));
    }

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
        // File and content URLs are off, and HTTP content is never mixed into the page.
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

        // A history entry pushed after launch survives recreate: the new activity restores the
        // WebView and loads that URL instead of HOME.
        shadowOf(web).pushEntryToHistory(HOME + "orders");
        controller.recreate();
        assertEquals(HOME + "orders", web(controller.get()).getUrl());
        assertEquals(HOME + "orders", shadowOf(web(controller.get())).getLastLoadedUrl());
    }

    @Test public void noticeIntentsOpenNoticesAtStartAndWhileOpen() {
        // At launch the OPEN_NOTICES extra with a notice id opens the notices view at that id.
        ActivityController<MainActivity> controller = launch(launcher()
                .putExtra(MobileAlerts.OPEN_NOTICES, true).putExtra("notice_id", NOTICE));
        assertEquals(HOME + "#notifications/" + NOTICE,
                shadowOf(web(controller.get())).getLastLoadedUrl());
        // A later intent with open_notices "1" and no id opens the notices list.
        controller.newIntent(launcher().putExtra("open_notices", "1"));
        assertEquals(HOME + "#notifications", shadowOf(web(controller.get())).getLastLoadedUrl());
    }

    @Test public void onlyALowercaseNoticeIdIsAppendedAndExtrasAreUsedOnce() {
        ActivityController<MainActivity> controller = launch(launcher());
        WebView web = web(controller.get());
        // An uppercased id is not appended; the intent still opens the plain notices fragment.
        controller.newIntent(launcher().putExtra("open_notices", "1")
                .putExtra("notice_id", NOTICE.toUpperCase()));
        assertEquals(HOME + "#notifications", shadowOf(web).getLastLoadedUrl());
        // The same Intent object delivered twice acts only the first time, since its extras are
        // used up; after the page returns to HOME, that repeat and an open_notices of "true" leave
        // HOME as the last load.
        Intent once = launcher().putExtra("open_notices", "1").putExtra("notice_id", NOTICE);
        controller.newIntent(once);
        web.loadUrl(HOME);
        controller.newIntent(once);
        controller.newIntent(launcher().putExtra("open_notices", "true"));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void loadProblemsShowTheProblemViewWhoseRetryReloadsHome() {
        MainActivity activity = launch(launcher()).get();
        WebView web = web(activity);
        // Child 1 of the root is the problem view, whose child 2 is the retry button.
        ViewGroup problem = (ViewGroup) root(activity).getChildAt(1);
        // A main-frame error hides the WebView as INVISIBLE and shows the problem view.
        client(activity).onReceivedError(web, request(HOME, true, false, "GET"), null);
        assertEquals(View.VISIBLE, problem.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        // Retry loads HOME, not the last loaded orders URL, and shows the WebView again.
        web.loadUrl(HOME + "orders");
        problem.getChildAt(2).performClick();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());

        // A main-frame 404 shows the problem view again; a page start on another host leaves it
        // up, and only a start on HOME hides it as GONE.
        client(activity).onReceivedHttpError(web, request(HOME, true, false, "GET"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client(activity).onPageStarted(web, "https://other.example/", null);
        assertEquals(View.VISIBLE, problem.getVisibility());
        client(activity).onPageStarted(web, HOME, null);
        assertEquals(View.GONE, problem.getVisibility());

        // Both SSL errors are cancelled, but the one on another host leaves the problem view
        // hidden and only the error on HOME shows it.
        List<String> cancelled = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled.add("cancel"); }
        };
        for (String url : new String[]{"https://other.example/", HOME}) {
            assertEquals(View.GONE, problem.getVisibility());
            client(activity).onReceivedSslError(web, handler,
                    new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
        }
        assertEquals(2, cancelled.size());
        assertEquals(View.VISIBLE, problem.getVisibility());
    }

    @Test public void onlyMainFrameFailuresFromStatus400OnCount() {
        MainActivity activity = launch(launcher()).get();
        WebView web = web(activity);
        // A subframe error, a subresource 500 and a main-frame 204 all leave the problem view
        // GONE.
        client(activity).onReceivedError(web, request(HOME + "frame", false, false, "GET"), null);
        client(activity).onReceivedHttpError(web, request(HOME + "a.png", false, false, "GET"),
                new WebResourceResponse("image/png", null, 500, "Error", null, null));
        client(activity).onReceivedHttpError(web, request(HOME, true, false, "GET"),
                new WebResourceResponse("text/html", null, 204, "No Content", null, null));
        assertEquals(View.GONE, root(activity).getChildAt(1).getVisibility());
    }

    @Test public void backGoesBackInThePageUnlessTheProblemViewShows() {
        MainActivity activity = launch(launcher()).get();
        WebView web = web(activity);
        // While the page can go back, back steps back in the WebView and the activity stays; once
        // the problem view shows, back finishes the activity with no second goBack.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        client(activity).onReceivedError(web, request(HOME, true, false, "GET"), null);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test public void tappedLinksAreRoutedAndEverythingElseIsBlocked() {
        MainActivity activity = launch(launcher()).get();
        ShadowActivity shadow = shadowOf(activity);
        assertFalse(tap(activity, HOME + "orders"));
        // This app-host path opens the system notification settings for this package instead of
        // loading.
        assertTrue(tap(activity, HOME + "android-notification-settings"));
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // tel opens the dialer with the number, https elsewhere an ACTION_VIEW intent, and mailto
        // is swallowed without starting anything.
        assertTrue(tap(activity, "tel:+12345678"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12345678", Uri.decode(dial.getDataString()));
        assertTrue(tap(activity, "https://maps.example/place"));
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        assertTrue(tap(activity, "mailto:a@b.example"));
        assertNull(shadow.getNextStartedActivity());

        // With activity checks on and no handler installed, the view and dial intents fail and
        // each shows its own toast.
        shadowOf(app).checkActivities(true);
        assertTrue(tap(activity, "https://maps.example/place"));
        assertEquals("تعذّر فتح الرابط", ShadowToast.getTextOfLatestToast());
        assertTrue(tap(activity, "tel:0123456789"));
        assertEquals("تعذّر فتح لوحة الاتصال", ShadowToast.getTextOfLatestToast());
    }

    @Test public void linkRulesNeedTheAppHostAGestureAMainFrameAndAPlainNumber() {
        MainActivity activity = launch(launcher()).get();
        WebViewClient client = client(activity);
        // Without a gesture the settings path is left to the WebView, even written with the
        // explicit port 443.
        assertFalse(client.shouldOverrideUrlLoading(web(activity), request(
                "https://127.0.0.1:443/android-notification-settings", true, false, "GET")));
        // Plain http to the app host, a tel number with a dash and a 16-digit one are swallowed,
        // while numbers of 8 and 10 digits pass elsewhere in these tests.
        for (String url : new String[]{"http://127.0.0.1/", "tel:555-1234", "tel:1234567890123456"}) {
            assertTrue(url, tap(activity, url));
        }
        // A foreign link outside the main frame and a tel link without a gesture are swallowed
        // too; the assertNull below confirms none of these started anything.
        assertTrue(client.shouldOverrideUrlLoading(web(activity),
                request("https://maps.example/", false, true, "GET")));
        assertTrue(client.shouldOverrideUrlLoading(web(activity),
                request("tel:12345678", true, false, "GET")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // User info or a non-default port makes the URL another host, so a tap hands it out in an
        // intent whose data is the unchanged URL.
        for (String url : new String[]{"https://u@127.0.0.1/", "https://127.0.0.1:8443/"}) {
            assertTrue(url, tap(activity, url));
            assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());
        }
    }

    @Test public void locationPromptsFromTheAppHostFollowThePermission() {
        MainActivity activity = launch(launcher()).get();
        List<String> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        // The other origin is denied at once; of the two HOME prompts one is denied and one waits
        // while fine and coarse location are requested with code 10.
        for (String origin : new String[]{"https://other.example", HOME, HOME}) {
            chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) ->
                    answers.add(o + " " + allow + " " + retain));
        }
        assertEquals(List.of("https://other.example false false", HOME + " false false"), answers);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, asked.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), List.of(asked.requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only coarse location is granted, results -1 and 0; that is enough for the waiting prompt
        // to be allowed without retain, and a later prompt is answered at once.
        activity.onRequestPermissionsResult(10, asked.requestedPermissions, new int[]{-1, 0});
        chrome.onGeolocationPermissionsShowPrompt(HOME, (o, allow, retain) -> answers.add("now"));
        assertEquals(List.of(HOME + " true false", "now"), answers.subList(2, 4));
    }

    @Test public void aPromptStillWaitingAtDestroyIsDenied() {
        ActivityController<MainActivity> controller = launch(launcher());
        List<Boolean> answers = new ArrayList<>();
        shadowOf(web(controller.get())).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                HOME, (origin, allow, retain) -> answers.add(allow));
        // No permission result arrives before destroy, so the waiting callback gets exactly one
        // false.
        controller.pause().stop().destroy();
        assertEquals(List.of(false), answers);
    }
}
