package com.valvivik.ui;

import android.view.KeyEvent;
import android.view.View;

// One View.OnClickListener for LoginActivity's two buttons and SyncStatusView's retry; kind selects the handler.
public final class ActionClickListener implements View.OnClickListener {
    public final KeyEvent.Callback target;

    public ActionClickListener(KeyEvent.Callback activity, int kind) {
        this.kind = kind;
        this.target = activity;
    }

    @Override
    public final void onClick(View view) {
        // The target must be a LoginActivity for kinds 0 and 1 and a SyncStatusView for anything
        // else, or the cast throws ClassCastException.
        switch (kind) {
            case 0 -> LoginActivity.onLoginClick((LoginActivity) target, view);
            case 1 -> LoginActivity.onRegisterClick((LoginActivity) target, view);
            default -> SyncStatusView.handleRetryClick((SyncStatusView) target, view);
        }
    }

    public final int kind;
}
