package com.valvivik.ui;

import android.view.KeyEvent;
import android.view.View;

// One View.OnClickListener for SyncStatusView's retry; kind selects the handler.
public final class ActionClickListener implements View.OnClickListener {
    public final KeyEvent.Callback target;

    public ActionClickListener(KeyEvent.Callback activity, int kind) {
        this.kind = kind;
        this.target = activity;
    }

    @Override
    public final void onClick(View view) {
        // The target must be a SyncStatusView, or the cast throws ClassCastException.
        switch (kind) {
            default -> SyncStatusView.handleRetryClick((SyncStatusView) target, view);
        }
    }

    public final int kind;
}
