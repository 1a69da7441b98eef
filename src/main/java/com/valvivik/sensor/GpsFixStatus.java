package com.valvivik.sensor;

import H2.m_2;

import Y1.a_2;

/**
 * Constants run from no fix to a 3D fix, and ordinal() follows that order.
 */
public enum GpsFixStatus {
    NO_FIX, FIX_2D, FIX_3D;

    /**
     * Built once from values(), so entries keep the declaration order.
     */
    private static final a_2 $ENTRIES = m_2.u(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
