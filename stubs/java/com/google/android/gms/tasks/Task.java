/*
 * Stand-in for Play Tasks' Task: a result or an error that arrives once, handed to the listeners on
 * their executors, whether they were added before or after it arrived.
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<TResult> {
    private boolean done;
    private TResult result;
    private Exception error;
    private final List<Runnable> waiting = new ArrayList<>();

    /** Completes the task; only the first call counts. */
    public void finish(TResult r, Exception e) {
        List<Runnable> run;
        synchronized (this) {
            if (done) return;
            done = true; result = r; error = e;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable x : run) x.run();
    }

    private void when(Runnable r) {
        synchronized (this) {
            if (!done) { waiting.add(r); return; }
        }
        r.run();
    }

    public Task<TResult> addOnSuccessListener(Executor ex, OnSuccessListener<? super TResult> l) {
        when(() -> { if (error == null) ex.execute(() -> l.onSuccess(result)); });
        return this;
    }

    public Task<TResult> addOnFailureListener(Executor ex, OnFailureListener l) {
        when(() -> { if (error != null) ex.execute(() -> l.onFailure(error)); });
        return this;
    }
}
