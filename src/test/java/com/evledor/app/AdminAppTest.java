/*
 * Checks the build whose package is com.evledor.admin. After sign-in and leaving the app, its
 * enrolled token works on the admin alerts path and its order_updates channel carries the admin
 * name. Jobs 43 and 44 are scheduled but 46 is not, and a job run over a new order and a new
 * support alert posts the admin title and text.
 */
package com.evledor.app;

import static com.evledor.app.Harness.enrolled;
import static com.evledor.app.Harness.notice;
import static com.evledor.app.Harness.runJob;
import static com.evledor.app.Harness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The admin app: the same sources built as com.evledor.admin (the pom's admin profile). */
@RunWith(RobolectricTestRunner.class)
public class AdminAppTest {
    @Test public void theAdminAppUsesItsAlertsChannelAndTexts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.evledor.admin", app.getPackageName());
        String session = Harness.signIn();
        enrolled().pause().stop();
        // In the regular build this same request answers null, as AlertJobsTest shows.
        assertNotNull(MobileAlerts.request("/api/admin-mobile/alerts?after=0", null,
                Harness.alerts().getString("token", ""), null));
        assertEquals("تنبيهات الإدارة", app.getSystemService(NotificationManager.class)
                .getNotificationChannel("order_updates").getName());
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(43));
        assertNotNull(jobs.getPendingJob(44));
        assertNull(jobs.getPendingJob(46));

        // Two alerts of different kinds still end in the one notice that notice() reads.
        server().add(session, false, "new_order", "");
        server().add(session, false, "new_support", "");
        runJob();
        assertEquals("عالطلب للإدارة", notice().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("في تنبيهات جديدة في لوحة الإدارة.",
                notice().extras.getString(Notification.EXTRA_TEXT));
    }
}
