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
        // out-of-range number, runs runDraftSheetTap56, so an unexpected kind fires that handler
        // instead of failing.
        switch (this.kind) {
        case 0: OverlayService.runBubbleTap27(this.service, view); break;
        case 1: OverlayService.onBubbleSecondClick(this.service, view); break;
        case 2: OverlayService.runBubbleTap29(this.service, view); break;
        case 3: OverlayService.runBubbleTap30(this.service, view); break;
        case 4: OverlayService.runDraftSheetTap51(this.service, view); break;
        case 5: OverlayService.runDraftSheetPress63(this.service, view); break;
        case 6: OverlayService.onDraftSheetPress(this.service, view); break;
        case 7: OverlayService.onDraftSheetOpen(this.service, view); break;
        case 8: OverlayService.onDraftSheetTap(this.service, view); break;
        case 9: OverlayService.runDraftSheetTap72(this.service, view); break;
        case 10: OverlayService.onDraftSheetNext(this.service, view); break;
        case 11: OverlayService.onDraftSheetConfirm(this.service, view); break;
        case 12: OverlayService.runDraftSheetTap83(this.service, view); break;
        case 13: OverlayService.onDraftSheetClose(this.service, view); break;
        case 14: OverlayService.onDraftSheetLongPress(this.service, view); break;
        case 15: OverlayService.runDraftSheetTap88(this.service, view); break;
        case 16: OverlayService.runDraftSheetTap91(this.service, view); break;
        case 17: OverlayService.runDraftSheetTap92(this.service, view); break;
        case 18: OverlayService.runDraftSheetTap93(this.service, view); break;
        case 19: OverlayService.onDraftSheetSelect(this.service, view); break;
        default: OverlayService.runDraftSheetTap56(this.service, view); break;
        }
    }
}
