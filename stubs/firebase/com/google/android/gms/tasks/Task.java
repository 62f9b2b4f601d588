// Stand-in for Google Play services' Task, part of the Firebase Cloud Messaging stand-in (see
// README): the result of work that runs on an executor and finishes later.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Task<TResult> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception failure;

    private Task() {}

    /** Runs work on executor; the task finishes with what it returns or throws. */
    public static <TResult> Task<TResult> call(Executor executor, Callable<TResult> work) {
        Task<TResult> task = new Task<>();
        executor.execute(() -> {
            TResult value = null;
            Exception error = null;
            try { value = work.call(); } catch (Exception e) { error = e; }
            List<Runnable> listeners;
            synchronized (task) {
                task.result = value;
                task.failure = error;
                task.complete = true;
                listeners = new ArrayList<>(task.waiting);
                task.waiting.clear();
            }
            listeners.forEach(Runnable::run);
        });
        return task;
    }

    public Task<TResult> addOnCompleteListener(
            Executor executor, OnCompleteListener<TResult> listener) {
        Runnable call = () -> executor.execute(() -> listener.onComplete(this));
        synchronized (this) {
            if (!complete) {
                waiting.add(call);
                return this;
            }
        }
        call.run();
        return this;
    }

    public synchronized boolean isSuccessful() {
        return complete && failure == null;
    }

    public synchronized TResult getResult() {
        // A failed task throws IllegalStateException here, unlike Play services, where getResult
        // on a failed task throws RuntimeExecutionException.
        if (!isSuccessful()) throw new IllegalStateException("Task has no result", failure);
        return result;
    }
}
