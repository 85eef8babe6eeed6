/*
 * Click listener that hands the clicked view and a stored Runnable to a MainActivity handler for
 * market items or filter chips.
 */
package com.selvario.tapkit;

// lambda class
public final class RunnableClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final Runnable task;

    public RunnableClickListener(Runnable task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Kind 0 runs runMarketItem; any other value runs invokeFilterChip.
        switch (this.kind) {
        case 0: MainActivity.runMarketItem(view, this.task); break;
        default: MainActivity.invokeFilterChip(view, this.task); break;
        }
    }
}
