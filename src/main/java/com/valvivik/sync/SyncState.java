/*
 * Sync states that SyncStatusView gives distinct icons, colours and text.
 */
package com.valvivik.sync;

public enum SyncState {
    SYNCED, UPLOADING, PAUSED, FAILED;
}
