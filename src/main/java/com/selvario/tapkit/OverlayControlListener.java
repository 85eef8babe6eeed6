/*
 * Click listener for the overlay bubble and the draft sheet. It passes the bound service and the
 * clicked view to one of twenty-one OverlayService handlers, chosen by kind. Kinds 0 to 3 go to
 * bubble handlers and the rest to draft-sheet handlers. One class thus serves every overlay
 * control that needs no extra data beyond the service.
 */
package com.selvario.tapkit;

// lambda class
public final class OverlayControlListener implements android.view.View.OnClickListener {
    /**
     * Fixed at construction and read only in onClick.
     */
    public final int kind;
    public final OverlayService service;

    public OverlayControlListener(OverlayService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Kinds 0 to 19 are mapped one-to-one. Every other value, including 20 and any
        // out-of-range number, runs onDraftSheetClearSteps, so an unexpected kind fires that handler
        // instead of failing.
        switch (this.kind) {
        case 0: OverlayService.onBubbleRun(this.service, view); break;
        case 1: OverlayService.onBubblePause(this.service, view); break;
        case 2: OverlayService.onBubbleStop(this.service, view); break;
        case 3: OverlayService.onBubbleBackToApp(this.service, view); break;
        case 4: OverlayService.onDraftSheetAddTap(this.service, view); break;
        case 5: OverlayService.onDraftSheetAddSwipe(this.service, view); break;
        case 6: OverlayService.onDraftSheetAddWait(this.service, view); break;
        case 7: OverlayService.onDraftSheetOpen(this.service, view); break;
        case 8: OverlayService.onDraftSheetPickPoint(this.service, view); break;
        case 9: OverlayService.onDraftSheetPrev(this.service, view); break;
        case 10: OverlayService.onDraftSheetNext(this.service, view); break;
        case 11: OverlayService.onDraftSheetSave(this.service, view); break;
        case 12: OverlayService.onDraftSheetSaveAndRun(this.service, view); break;
        case 13: OverlayService.onDraftSheetClose(this.service, view); break;
        case 14: OverlayService.onDraftSheetAddLong(this.service, view); break;
        case 15: OverlayService.onDraftSheetAddMulti(this.service, view); break;
        case 16: OverlayService.onDraftSheetAddSync(this.service, view); break;
        case 17: OverlayService.onDraftSheetClearPoints(this.service, view); break;
        case 18: OverlayService.onDraftSheetWaitTime(this.service, view); break;
        case 19: OverlayService.onDraftSheetPressTime(this.service, view); break;
        default: OverlayService.onDraftSheetClearSteps(this.service, view); break;
        }
    }
}
