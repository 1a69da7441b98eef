package com.valvivik.ui;

import com.valvivik.rider.Rider;

// One Runnable for two posted MainActivity tasks; the constructor used selects the task.
public final class MainTaskRunnable implements Runnable {
    // Holds a Rider or an Integer, depending on the task; cast back in run().
    public final Object payload;
    public final MainActivity activity;

    public MainTaskRunnable(MainActivity activity, Rider rider) {
        this.kind = 0;
        this.activity = activity;
        this.payload = rider;
    }

    /**
     * The argument order is the reverse of the Rider constructor, so a null payload still picks a
     * single overload.
     */
    public MainTaskRunnable(Integer payload, MainActivity activity) {
        this.kind = 1;
        this.payload = payload;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                Rider rider = (Rider) payload;
                MainActivity$showQuickAddRiderDialog$2$1.selectRiderInSpinner(activity, rider);
            }
            default -> {
                MainActivity activity = this.activity;
                // The payload is passed on as is and may be null.
                MainActivity.restoreRiderSelection((Integer) payload, activity);
            }
        }
    }

    public final int kind;
}
