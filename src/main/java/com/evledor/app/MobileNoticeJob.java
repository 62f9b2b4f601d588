/*
 * Runs the jobs queued by MobileAlerts.schedule: each start sends one MobileAlerts.poll to a
 * single worker thread and reports back on the main thread. I/O or JSON failures ask the system to
 * retry. The map of running jobs is touched only on the main thread, so a job that onStopJob has
 * stopped is not finished a second time.
 */
package com.evledor.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;

public final class MobileNoticeJob extends JobService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Only used on the main thread, so it is unsynchronized; the completion post cannot run before
     * put below, because both run on the main looper.
     */
    private final Map<JobParameters, Future<?>> active = new HashMap<>();

    @Override public boolean onStartJob(JobParameters parameters) {
        Future<?> job = worker.submit(() -> {
            boolean retry = false;
            try { MobileAlerts.poll(getApplicationContext()); }
            catch (IOException | JSONException error) { retry = true; }
            boolean retryLater = retry;
            mainThread.post(() -> {
                // If onStopJob has already removed this entry, jobFinished is skipped, since the
                // stopped job was already handed back.
                if (active.remove(parameters) != null) {
                    jobFinished(parameters, retryLater);
                }
            });
        });
        active.put(parameters, job);
        // True tells the system the work goes on after this returns, until jobFinished is called.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        Future<?> job = active.remove(parameters);
        // Interrupts the worker; poll checks the interrupt flag after its request and then drops
        // the result.
        if (job != null) job.cancel(true);
        // Returning true asks the system to run the stopped job again.
        return true;
    }

    @Override public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }
}
