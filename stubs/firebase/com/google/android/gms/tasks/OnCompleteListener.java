// Stand-in for Google Play services' OnCompleteListener, part of the Firebase Cloud Messaging
// stand-in (see README): what a Task calls once it has finished.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
