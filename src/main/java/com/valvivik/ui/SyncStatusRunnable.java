/*
 * Runs one of SyncStatusView's static animation steps on view. Kind 0 hides and resets the view
 * after a fade, and kind 1 restores the icon's alpha. Any other kind starts the fade-out.
 */
package com.valvivik.ui;

// One Runnable for SyncStatusView's animation callbacks; kind selects the callback.
public final class SyncStatusRunnable implements Runnable {
    public final SyncStatusView view;

    public SyncStatusRunnable(SyncStatusView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> SyncStatusView.resetAfterFade(view);
            case 1 -> SyncStatusView.fadeInIcon(view);
            default -> SyncStatusView.fadeOutView(view);
        }
    }

    public final int kind;
}
