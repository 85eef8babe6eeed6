/*
 * Uncaught-exception handler that forwards each crash, together with the handler that was
 * installed before it, to CrashGuard or to TapService, as chosen by kind.
 */
package com.selvario.tapkit;

import android.content.Context;

// lambda class
public final class CrashHandlerRelay implements Thread.UncaughtExceptionHandler {
    public final int kind;
    public final Context context;
    /**
     * Handed on unchanged to the receiving method.
     */
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandlerRelay(Context context, Thread.UncaughtExceptionHandler previous, int kind) {
        this.kind = kind;
        this.context = context;
        this.previous = previous;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        // Kind 0 goes to CrashGuard. Any other kind casts context to TapService, which throws
        // ClassCastException if context is something else.
        switch (this.kind) {
        case 0: CrashGuard.onUncaughtException(this.context, this.previous, thread, error); break;
        default: TapService.handleUncaught((TapService) this.context, this.previous, thread, error); break;
        }
    }
}
