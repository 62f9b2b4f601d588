/*
 * Drives alert enrolment, the polling job and logout against the StandInServer, reading results
 * from the mobile_notifications preferences (token, cursor, expiresAt), firebase_push's
 * enabled_at, the pending job ids and notification 45. Each test first signs in with a fresh
 * session cookie. Stopping the activity schedules the jobs, and each job run or direct
 * MobileAlerts.poll turns queued server alerts into one notice.
 */
package com.evledor.app;

import static com.evledor.app.Harness.HOME;
import static com.evledor.app.Harness.await;
import static com.evledor.app.Harness.enrolled;
import static com.evledor.app.Harness.launch;
import static com.evledor.app.Harness.launcher;
import static com.evledor.app.Harness.notice;
import static com.evledor.app.Harness.pageRequests;
import static com.evledor.app.Harness.runJob;
import static com.evledor.app.Harness.server;
import static com.evledor.app.Harness.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {
    private static final String NOTICE = "0f8e2c1a-3b4d-4e5f-8a9b-0c1d2e3f4a5b";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences alerts = Harness.alerts();
    private final SharedPreferences push = app.getSharedPreferences("firebase_push", 0);
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private String session;

    @Before public void signIn() throws Exception {
        session = Harness.signIn();
    }

    @Test public void resumingEnrolsTheDeviceAndTheSameSessionOnlyReschedules() throws Exception {
        // add returns the alert's cursor; enrolment must store that same cursor, the newest one at
        // the time it ran.
        long cursor = server().add(session, false, "new_offer", NOTICE);
        ActivityController<MainActivity> controller = enrolled();
        String token = alerts.getString("token", "");
        // The alert token is 64 lowercase hex characters.
        assertTrue(token.matches("[0-9a-f]{64}"));
        assertEquals(cursor, alerts.getLong("cursor", 0));
        assertTrue(alerts.getLong("expiresAt", 0) > System.currentTimeMillis());

        // With all jobs cancelled, the page's own request for api/notifications under the same
        // session puts back job 43 alone and keeps the token rather than enrolling again.
        jobs.cancelAll();
        pageRequests(controller.get(), HOME + "api/notifications", "GET");
        assertNotNull(jobs.getPendingJob(43));
        assertNull(jobs.getPendingJob(44));
        assertEquals(token, alerts.getString("token", ""));
    }

    @Test public void notificationPermissionIsAskedOnceAndItsGrantEnrols() throws Exception {
        MainActivity first = launch(launcher()).get();
        // The first launch asks for notifications with request code 11; a second launch does not
        // ask again and, without the grant, enrols nothing.
        assertEquals(11, shadowOf(first).getLastRequestedPermission().requestCode);
        MainActivity second = launch(launcher()).get();
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertEquals("", alerts.getString("token", ""));

        // Reporting the grant for code 11 starts enrolment; awaitEnrollments fails after 10
        // seconds if it never completes.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        second.onRequestPermissionsResult(11, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{0});
        Harness.awaitEnrollments();
    }

    @Test public void onlyAWholeSessionCookieIsHandedOver() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookies(null);
        MainActivity activity = launch(launcher()).get();
        // Near misses of the session cookie: a longer name, and values one character short,
        // uppercased or one character longer.
        String[] wrong = {"xgolink_session=" + session, "golink_session=" + session.substring(1),
                "golink_session=" + session.toUpperCase(), "golink_session=" + session + "0"};
        for (String cookie : wrong) {
            cookies.removeAllCookies(null);
            cookies.setCookie(HOME, cookie);
            pageRequests(activity, HOME + "api/notifications", "GET");
            assertNull(cookie, shadowOf(activity).getLastRequestedPermission());
        }
        // Beside another cookie the whole session still counts, but only on the exact
        // api/notifications path: with a query string added nothing is asked.
        cookies.setCookie(HOME, "a=1");
        cookies.setCookie(HOME, "golink_session=" + session);
        pageRequests(activity, HOME + "api/notifications?x=1", "GET");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        pageRequests(activity, HOME + "api/notifications", "GET");
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test public void leavingTheAppSchedulesJobsThatPostOneNotificationPerPoll() throws Exception {
        enrolled().pause().stop();
        assertNotNull(jobs.getPendingJob(43));
        assertNotNull(jobs.getPendingJob(44));
        assertNotNull(jobs.getPendingJob(46));

        long cursor = server().add(session, false, "new_offer", NOTICE);
        // A run with one new alert finishes without a reschedule, posts the offer title and text
        // and moves the cursor to that alert.
        assertFalse(runJob().getIsRescheduleNeeded());
        assertEquals("عالطلب", notice().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("وصلك عرض سعر جديد.", notice().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(cursor, alerts.getLong("cursor", 0));

        // After the server drops the session, a run still ends normally but clears the token,
        // cancels every job and removes the notice.
        server().logout(session);
        assertFalse(runJob().getIsRescheduleNeeded());
        assertEquals("", alerts.getString("token", ""));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertNull(notice());
    }

    @Test public void theJobAsksForARetryOnAnOversizedAnswerOrNoServer() throws Exception {
        enrolled().pause().stop();
        // An 8192-character kind must make the job ask for a retry and post nothing.
        server().add(session, false, "x".repeat(8192), NOTICE);
        assertTrue(runJob().getIsRescheduleNeeded());
        assertNull(notice());
        Harness.stopServer();
        // A run with no server also asks for a retry; finally restarts the server so later tests
        // find one running.
        try {
            assertTrue(runJob().getIsRescheduleNeeded());
        } finally {
            server();
        }
        // Neither failure cleared the 64-character token.
        assertEquals(64, alerts.getString("token", "").length());
    }

    @Test public void tappingTheNotificationOpensTheNotice() throws Exception {
        enrolled().pause().stop();
        // The true flag marks a chat alert, as messagesFollowCountsAndKinds shows; tapping the
        // notice reopens MainActivity on the notice's fragment.
        server().add(session, true, "", NOTICE);
        runJob();
        MainActivity opened = launch(shadowOf(notice().contentIntent).getSavedIntent()).get();
        assertEquals(HOME + "#notifications/" + NOTICE,
                shadowOf(web(opened)).getLastLoadedUrl());
    }

    @Test public void messagesFollowCountsAndKinds() throws Exception {
        enrolled().pause().stop();
        // Each case lists ;-separated updates as section and kind, where section chat sets the
        // chat flag, followed by the notice text expected after one poll.
        String[][] cases = {
            {"order something_else", "في تحديث جديد بحسابك."},
            {"order new_offer;order new_offer", "عندك تحديثات جديدة على طلباتك."},
            {"chat new_message", "وصلتك رسالة جديدة."},
            {"chat a;chat b", "وصلتك رسائل جديدة."},
            {"chat a;order new_offer", "عندك تحديثات على طلباتك ورسائل جديدة."},
        };
        for (String[] test : cases) {
            for (String update : test[0].split(";")) {
                String[] words = update.split(" ");
                server().add(session, "chat".equals(words[0]), words[1], NOTICE);
            }
            // Polls directly on the test thread; the notice is read without awaiting anything.
            MobileAlerts.poll(app);
            assertEquals(test[0], test[1], notice().extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test public void authorizationFailuresAnswerNullAndOtherStatusesThrow() throws Exception {
        enrolled();
        String token = alerts.getString("token", "");
        // For a valid token the admin path answers null in this build, as the regular path does
        // for an unknown token; a bad after value throws instead.
        assertNull(MobileAlerts.request("/api/admin-mobile/alerts?after=0", null, token, null));
        assertNull(MobileAlerts.request("/api/mobile-notifications?after=0", null, "0", null));
        IOException error = assertThrows(IOException.class, () ->
                MobileAlerts.request("/api/mobile-notifications?after=x", null, token, null));
        assertEquals("Notification HTTP 400", error.getMessage());
    }

    @Test public void thePushTokenIsPostedAndPostedAgainForANewToken() throws Exception {
        ActivityController<MainActivity> controller = enrolled();
        // A new push token clears enabled_at; posting it again waits for the activity's next
        // resume rather than happening in the service.
        Robolectric.buildService(PushEnrollment.class).create().get().onNewToken("renewed");
        assertEquals(0, push.getLong("enabled_at", 0));
        controller.pause().resume();
        await(() -> push.getLong("enabled_at", 0) > 0);
    }

    @Test public void aLogoutPostClearsAlertsPushJobsAndTheNotice() throws Exception {
        ActivityController<MainActivity> controller = enrolled();
        controller.pause().stop();
        server().add(session, false, "new_offer", NOTICE);
        runJob();
        assertNotNull(notice());
        controller.start().resume();
        // The page's logout POST, seen by the request interceptor, wipes every piece of alert and
        // push state.
        pageRequests(controller.get(), HOME + "api/logout", "POST");
        assertEquals("", alerts.getString("token", ""));
        assertTrue(push.getAll().isEmpty());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertNull(notice());
    }
}
