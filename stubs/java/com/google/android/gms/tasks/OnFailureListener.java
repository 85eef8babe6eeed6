/*
 * Stand-in for Play Tasks' failure listener: called with the task's error.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
