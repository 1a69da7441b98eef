package com.valvivik.ble

import java.util.Locale

/**
 * Parsed RaceBox GPS telemetry packet.
 *
 * @param iTow Time of week
 * @param year UTC year
 * @param month UTC month
 * @param day UTC day
 * @param hour UTC hour
 * @param minute UTC minute
 * @param second UTC second
 * @param validityFlags UTC time validity bitfield
 * @param fixType 0=no fix, 2=2D, 3=3D
 * @param fixStatusFlags Bit 0: gnssFixOK
 * @param numSatellites Number of satellites
 * @param longitude Longitude
 * @param latitude Latitude
 * @param wgsAltitude Altitude above the WGS ellipsoid
 * @param heightMsl Height above mean sea level in metres
 * @param horizontalAccuracy Horizontal accuracy estimate
 * @param verticalAccuracy Vertical accuracy estimate
 * @param speedMmS Speed in mm/s
 * @param headingDeg Heading of motion in degrees
 * @param speedAccuracy Speed accuracy
 * @param headingAccuracy Heading accuracy
 * @param pdop Position DOP
 * @param batteryPercent Battery level, -1 when not given
 * @param gForceX Acceleration X in g
 * @param gForceY Acceleration Y in g
 * @param gForceZ Acceleration Z in g
 * @param rotRateX Rotation rate X
 * @param rotRateY Rotation rate Y
 * @param rotRateZ Rotation rate Z
 * @param rawBytes Original packet bytes
 */
data class RaceBoxData(
    val iTow: Long,
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
    val validityFlags: Int,
    val fixType: Int,
    val fixStatusFlags: Int,
    val numSatellites: Int,
    val longitude: Double,
    val latitude: Double,
    val wgsAltitude: Double,
    val heightMsl: Double,
    val horizontalAccuracy: Double,
    val verticalAccuracy: Double,
    val speedMmS: Long,
    val headingDeg: Double,
    val speedAccuracy: Double,
    val headingAccuracy: Double,
    val pdop: Double,
    val batteryPercent: Int = -1,
    val gForceX: Double,
    val gForceY: Double,
    val gForceZ: Double,
    val rotRateX: Double,
    val rotRateY: Double,
    val rotRateZ: Double,
    val rawBytes: ByteArray,
) {
    /** True if bit 0 (gnssFixOK) of the fix status flags is set. */
    val gnssFixOk: Boolean get() = (fixStatusFlags and 0x01) != 0

    /** Speed in km/h. */
    val speedKmh: Double get() = Math.abs(speedMmS).toDouble() * 0.0036

    /** Speed in mph. */
    val speedMph: Double get() = speedKmh * 0.621371

    /**
     * Fix types other than 0, 2 and 3 fall through to the else branch, so 1 yields "Unknown (1)".
     */
    val fixTypeString: String get() = when (fixType) {
        0    -> "No Fix"
        2    -> "2D Fix"
        3    -> "3D Fix"
        else -> "Unknown ($fixType)"
    }

    /** ISO-8601 formatted UTC timestamp. */
    val timestamp: String get() {
        return String.format(
            "%04d-%02d-%02dT%02d:%02d:%02dZ",
            year, month, day, hour, minute, second
        )
    }

    /**
     * Equality looks only at iTow, latitude and longitude. Packets that match on these three are
     * equal even when other fields or rawBytes differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RaceBoxData) return false
        return iTow == other.iTow && latitude == other.latitude && longitude == other.longitude
    }

    /**
     * Hashing iTow alone stays consistent with equals, because equal instances always share the
     * same iTow.
     */
    override fun hashCode(): Int {
        return iTow.hashCode()
    }

    override fun toString(): String {
        // The gnssFixOK bit and fixType are independent fields, so "3D Fix(!)" can appear when the
        // fix type is set but bit 0 is clear.
        val fixStr = if (gnssFixOk) "OK" else "!"
        // Locale.US keeps "." as the decimal separator on any device locale. Speed is printed as
        // an absolute value, so -10000 mm/s shows as 36.0km/h.
        return "RaceBox[${timestamp} fix=${fixTypeString}($fixStr) sat=$numSatellites " +
               "lat=${String.format(Locale.US, "%.7f", latitude)} " +
               "lon=${String.format(Locale.US, "%.7f", longitude)} " +
               "alt=${String.format(Locale.US, "%.1f", heightMsl)}m " +
               "spd=${String.format(Locale.US, "%.1f", speedKmh)}km/h " +
               "hdg=${String.format(Locale.US, "%.1f", headingDeg)}° " +
               "pdop=${String.format(Locale.US, "%.1f", pdop)} " +
               "bat=$batteryPercent% " +
               "gX=${String.format(Locale.US, "%.2f", gForceX)} " +
               "gY=${String.format(Locale.US, "%.2f", gForceY)} " +
               "gZ=${String.format(Locale.US, "%.2f", gForceZ)}]"
    }
}
