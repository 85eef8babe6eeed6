/*
 * Click listener for overlay step rows and draft-sheet items. It passes the service, a fixed id
 * and the clicked view to one of seven OverlayService handlers, chosen by kind.
 */
package com.selvario.tapkit;

// lambda class
public final class OverlayClickListener implements android.view.View.OnClickListener {
    /**
     * Fixed when the listener is created, so it names the row or slot that existed at that time.
     */
    public final int id;
    public final int kind;
    public final OverlayService service;

    public OverlayClickListener(OverlayService service, int id, int kind) {
        this.kind = kind;
        this.service = service;
        this.id = id;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Kinds 0 to 5 are mapped; every other value runs onDraftSheetRounds.
        switch (this.kind) {
        case 0: OverlayService.onStepRowEdit(this.service, this.id, view); break;
        case 1: OverlayService.onStepRowDelete(this.service, this.id, view); break;
        case 2: OverlayService.onStepRowUp(this.service, this.id, view); break;
        case 3: OverlayService.onStepRowDown(this.service, this.id, view); break;
        case 4: OverlayService.onDraftSheetSlotClick(this.service, this.id, view); break;
        case 5: OverlayService.onDraftSheetPointRemove(this.service, this.id, view); break;
        default: OverlayService.onDraftSheetRounds(this.service, this.id, view); break;
        }
    }
}
