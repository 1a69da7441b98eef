package com.valvivik.ui;

import android.view.View;

// One View.OnClickListener for MainActivity's buttons; kind selects the handler.
public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 6 map to fixed handlers, and any other value, including a negative one, goes
        // to start/stop. Renumbering a kind rebinds whichever button uses it.
        switch (kind) {
            case 0 -> MainActivity$observeServiceState$11$1.onCalibrationDoneClick(activity, view);
            case 1 -> MainActivity$observeServiceState$11$1.onRefineHeightClick(activity, view);
            case 2 -> MainActivity.onTcpToggleClick(activity, view);
            case 3 -> MainActivity.onLogoutClick(activity, view);
            case 4 -> MainActivity.onAddRiderClick(activity, view);
            case 5 -> MainActivity.onCalibrateClick(activity, view);
            case 6 -> MainActivity.onScanClick(activity, view);
            default -> MainActivity.onStartStopClick(activity, view);
        }
    }

    public final int kind;
}
