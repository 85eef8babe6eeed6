/*
 * Runnable that calls one of three deferred actions, casting its stored target to the type that
 * action expects.
 */
package com.selvario.tapkit;

// lambda class
public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target must fit the kind: a ScrollView for 0, ScreenCapDisplayListener for 1, otherwise
        // CapPermActivity.
        switch (this.kind) {
        case 0: ChatPoller.scrollToBottom((android.widget.ScrollView) this.target); break;
        case 1: ScreenCapDisplayListener.runRecheck((ScreenCapDisplayListener) this.target); break;
        default: CapPermActivity.runDeferred((CapPermActivity) this.target); break;
        }
    }
}
