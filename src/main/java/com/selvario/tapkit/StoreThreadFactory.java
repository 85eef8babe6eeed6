/*
 * Lets an executor obtain its worker threads from Model.Store.createSaveThread, which receives
 * each task.
 */
package com.selvario.tapkit;

import java.util.concurrent.ThreadFactory;

public final class StoreThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return Model.Store.createSaveThread(r);
    }
}
