/*
 * Runnable that persists a script list through Model.Store, either writing the scripts or saving
 * them locally, chosen by kind.
 */
package com.selvario.tapkit;

import android.content.Context;

import java.util.List;

// lambda class
public final class ListRunnable implements Runnable {
    public final int kind;
    /**
     * Handed to the store when run, so changes made to the list before then are included.
     */
    public final List items;
    public final Context context;

    public ListRunnable(List items, Context context, int kind) {
        this.kind = kind;
        this.items = items;
        this.context = context;
    }

    @Override
    public final void run() {
        // Kind 0 runs writeScripts; any other value runs saveLocally.
        switch (this.kind) {
        case 0: Model.Store.writeScripts(this.items, this.context); break;
        default: Model.Store.saveLocally(this.items, this.context); break;
        }
    }
}
