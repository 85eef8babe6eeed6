/*
 * Click listener that passes the shared int and Runnable arrays to one of two MainActivity
 * account-dialog handlers, chosen by kind.
 */
package com.selvario.tapkit;

// lambda class
public final class ArrayClickListener implements android.view.View.OnClickListener {
    public final int kind;
    /**
     * The handlers receive these arrays themselves, not copies.
     */
    public final int[] ints;
    public final Runnable[] runnables;

    public ArrayClickListener(int[] ints, Runnable[] runnables, int kind) {
        this.kind = kind;
        this.ints = ints;
        this.runnables = runnables;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Kind 0 runs accountsSearchTap; every other value runs accountsDialogPageTap.
        switch (this.kind) {
        case 0: MainActivity.accountsSearchTap(this.ints, this.runnables, view); break;
        default: MainActivity.accountsDialogPageTap(this.ints, this.runnables, view); break;
        }
    }
}
