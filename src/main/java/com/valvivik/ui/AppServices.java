/*
 * Groups the ValviVikApp instance and a SyncScheduler into one object with final public fields.
 */
package com.valvivik.ui;

import com.valvivik.ValviVikApp;
import com.valvivik.sync.SyncScheduler;

public final class AppServices {

    public final ValviVikApp app;
    public final SyncScheduler scheduler;

    public AppServices(ValviVikApp app, SyncScheduler scheduler) {
        this.app = app;
        this.scheduler = scheduler;
    }
}
