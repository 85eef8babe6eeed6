/*
 * Defers a call on a RecordService to a later run, chosen by kind: 0 calls resetInjecting, and any
 * other value calls restoreOverlay.
 */
package com.selvario.tapkit;

public final class RecordServiceRunnable implements Runnable {
    public final int kind;
    public final RecordService service;

    public RecordServiceRunnable(RecordService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: RecordService.resetInjecting(service); break;
            default: RecordService.restoreOverlay(service); break;
        }
    }
}
