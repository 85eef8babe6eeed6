/*
 * Stand-in for Play Tasks' success listener (the AAR isn't on a Maven class path): called with
 * the task's result.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
