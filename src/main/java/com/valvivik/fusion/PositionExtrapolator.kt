package com.valvivik.fusion

/**
 * PositionExtrapolator: provides extrapolated position samples between GPS updates.
 * 
 * Cuando no hay señal GPS disponible, usa los datos de velocidad del IMU
 * para extrapolar la posición y mantener el trazado en el mapa.
 * 
 * When GPS signal is lost, this fills the gap
 * with estimated positions calculated from IMU velocity data.
 */
class PositionExtrapolator(
    private val bufferDurationMs: Long = 5000L,  // Mantener últimos 5s de datos
    private val gpsLossThresholdMs: Long = 30000L  // 30s sin GPS = sesión degradada
) {

    // Estado actual de la extrapolación
    private var lastGpsLatitude: Double? = null
    private var lastGpsLongitude: Double? = null
    private var lastGpsTimestampMs: Long = 0L
    private var lastGpsUpdateMs: Long = 0L
    
    // Buffer de muestras extrapoladas
    private val buffer = ArrayDeque<ExtrapolatedSample>()
    
    // Estado de sesión degradada
    var isSessionDegraded: Boolean = false
        private set

    companion object {
        private const val METERS_PER_DEGREE_LAT = 111111.0
    }

    data class ExtrapolatedSample(
        val timestampMs: Long,
        val latitude: Double,
        val longitude: Double,
        val isExtrapolated: Boolean,
        val velocityNorthMs: Double,
        val velocityEastMs: Double,
        val headingDeg: Double
    )

    /**
     * Called when GPS update is available.
     * Returns the buffered extrapolated samples between the previous and this GPS fix,
     * re-interpolated between both fixes.
     */
    fun onGpsUpdate(
        timestampMs: Long,
        latitude: Double,
        longitude: Double,
        accuracy: Float
    ): List<ExtrapolatedSample> {
        /**
         * Stays empty on the first fix, when there is nothing to reconcile.
         */
        val reconciled = mutableListOf<ExtrapolatedSample>()
        
        // Si tenemos un GPS anterior, tomar las muestras extrapoladas entre ambos updates
        if (lastGpsLatitude != null && lastGpsLongitude != null) {
            // Only extrapolated samples after the previous fix and up to this one count. The
            // buffer itself is left unchanged; adjusted copies are returned.
            val samplesToReconcile = buffer.filter { 
                it.timestampMs > lastGpsTimestampMs && it.timestampMs <= timestampMs && it.isExtrapolated 
            }
            
            // Recalcular posición de muestras extrapoladas usando nuevo GPS como ancla
            if (samplesToReconcile.isNotEmpty()) {
                val totalTime = timestampMs - lastGpsTimestampMs
                for (sample in samplesToReconcile) {
                    // Avoids division by zero when both fixes share a timestamp.
                    val t = if (totalTime > 0) {
                        (sample.timestampMs - lastGpsTimestampMs).toDouble() / totalTime
                    } else {
                        1.0
                    }
                    // A straight line between the two fixes replaces the IMU estimate. Example:
                    // fixes at 1000 ms and 2000 ms with a sample at 1250 ms give t = 0.25, a
                    // quarter of the way.
                    val newLat = lastGpsLatitude!! + (latitude - lastGpsLatitude!!) * t
                    val newLon = lastGpsLongitude!! + (longitude - lastGpsLongitude!!) * t
                    reconciled.add(sample.copy(
                        latitude = newLat,
                        longitude = newLon,
                        isExtrapolated = false
                    ))
                }
            }
        }
        
        // Actualizar estado
        lastGpsLatitude = latitude
        lastGpsLongitude = longitude
        lastGpsTimestampMs = timestampMs
        /**
         * isGpsLost and getGpsLossDurationMs compare this to System.currentTimeMillis, so fix
         * timestamps must be wall-clock milliseconds.
         */
        lastGpsUpdateMs = timestampMs
        
        return reconciled
    }

    /**
     * Called on each fused sample from IMU + GPS.
     * Adds an extrapolated position once a previous GPS fix exists.
     */
    fun addSample(
        timestampMs: Long,
        velocityNorthMs: Double,
        velocityEastMs: Double,
        headingDeg: Double
    ): ExtrapolatedSample? {
        // Si tenemos GPS anterior, calcular posición extrapolada
        if (lastGpsLatitude != null && lastGpsLongitude != null) {
            // The offset is measured from the last fix, not accumulated, so velocity is assumed
            // constant since that fix. Example: 10 m/s north for 2 s is 20 m, about 0.00018
            // degrees.
            val deltaTimeSec = (timestampMs - lastGpsTimestampMs) / 1000.0
            
            // Extrapolar posición basándose en velocidades
            val deltaLat = velocityNorthMs * deltaTimeSec / METERS_PER_DEGREE_LAT
            // A degree of longitude shrinks with cos(latitude); at 60° it spans half the metres of
            // a degree of latitude.
            val deltaLon = velocityEastMs * deltaTimeSec / 
                (METERS_PER_DEGREE_LAT * Math.cos(Math.toRadians(lastGpsLatitude!!)))
            
            val sample = ExtrapolatedSample(
                timestampMs = timestampMs,
                latitude = lastGpsLatitude!! + deltaLat,
                longitude = lastGpsLongitude!! + deltaLon,
                isExtrapolated = true,
                velocityNorthMs = velocityNorthMs,
                velocityEastMs = velocityEastMs,
                headingDeg = headingDeg
            )
            
            buffer.addLast(sample)
            pruneOldSamples(timestampMs)
            checkGpsHealth(timestampMs)
            return sample
        }
        
        return null
    }

    private fun pruneOldSamples(nowMs: Long) {
        val cutoff = nowMs - bufferDurationMs
        // Assumes samples arrive in timestamp order, since pruning stops at the first sample
        // inside the window.
        while (buffer.isNotEmpty() && buffer.first().timestampMs < cutoff) {
            buffer.removeFirst()
        }
    }

    private fun checkGpsHealth(nowMs: Long) {
        // Once set, degraded stays true until reset(); later fixes do not clear it. A fix
        // timestamp of 0 counts as no fix.
        if (lastGpsUpdateMs > 0 && nowMs - lastGpsUpdateMs > gpsLossThresholdMs) {
            isSessionDegraded = true
        }
    }

    /**
     * Time elapsed since the last GPS update, or 0 if there was none.
     */
    fun getGpsLossDurationMs(): Long {
        if (lastGpsUpdateMs == 0L) return 0L
        return System.currentTimeMillis() - lastGpsUpdateMs
    }

    fun isGpsLost(): Boolean {
        if (lastGpsUpdateMs == 0L) return false
        return System.currentTimeMillis() - lastGpsUpdateMs > gpsLossThresholdMs
    }

    fun hasGpsFix(): Boolean {
        return lastGpsLatitude != null
    }

    fun getLastGpsPosition(): Pair<Double, Double>? {
        return if (lastGpsLatitude != null && lastGpsLongitude != null) {
            Pair(lastGpsLatitude!!, lastGpsLongitude!!)
        } else null
    }

    fun reset() {
        buffer.clear()
        lastGpsLatitude = null
        lastGpsLongitude = null
        lastGpsTimestampMs = 0L
        lastGpsUpdateMs = 0L
        isSessionDegraded = false
    }
}
