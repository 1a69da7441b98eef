package com.valvivik.sync;

import H2.m_2;

import Y1.a_2;

/**
 * SyncStatusView.setState handles every constant. A new one would fall into its empty default
 * branch.
 */
public enum SyncState {
    SYNCED, UPLOADING, PAUSED, FAILED;

    private static final a_2 $ENTRIES = m_2.u(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
