/*
 * Forwards a click to SyncStatusView.handleRetryClick for its target. The switch has only a
 * default branch, so every kind value, including the 2 that setState passes, reaches that same
 * handler.
 */
package com.valvivik.ui;

import android.view.View;

// One View.OnClickListener for SyncStatusView's retry; kind selects the handler.
public final class ActionClickListener implements View.OnClickListener {
    public final SyncStatusView target;

    public ActionClickListener(SyncStatusView target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            default -> SyncStatusView.handleRetryClick(target, view);
        }
    }

    public final int kind;
}
