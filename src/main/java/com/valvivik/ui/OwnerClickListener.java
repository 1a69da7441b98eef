package com.valvivik.ui;

import android.view.View;

import f.i_2;

// One View.OnClickListener for two dialog buttons that each call a MainActivity handler with the owner; kind selects the handler.
public final class OwnerClickListener implements View.OnClickListener {
    public final i_2 owner;

    public OwnerClickListener(i_2 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 dismisses the quick-add dialog. Any other value dismisses the height dialog.
        switch (kind) {
            case 0 -> MainActivity.dismissQuickAddDialog(owner, view);
            default -> MainActivity.dismissHeightDialog(owner, view);
        }
    }

    public final int kind;
}
