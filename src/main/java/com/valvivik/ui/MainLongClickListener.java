package com.valvivik.ui;

import android.view.View;

// One long-press listener that dispatches to MainActivity handlers; kind selects the handler.
public final class MainLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public MainLongClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        // The handler's result is returned as the consumed flag. Kind 0 shows debug info, and
        // every other kind toggles the label state.
        switch (kind) {
            case 0:
                return MainActivity.showDebugInfo(activity, view);
            default:
                return MainActivity.toggleSensorCardsLabelState(activity, view);
        }
    }

    public final int kind;
}
