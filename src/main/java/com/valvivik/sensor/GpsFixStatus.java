/*
 * Lists three GPS fix levels: no fix, two-dimensional and three-dimensional.
 */
package com.valvivik.sensor;

public enum GpsFixStatus {
    NO_FIX, FIX_2D, FIX_3D;
}
