/*
 * Wraps the fused location provider so callers get GPS positions as GpsSample values, either as
 * one-shot suspend queries or as a 1 Hz Flow. While locationFlow is collected, each result is
 * converted, graded into a fix status by its accuracy, published to two StateFlows and then
 * emitted. Losing availability resets both StateFlows. They are shared by every collector and
 * change only while some flow is being collected.
 */
package com.valvivik.sensor

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Manages phone GPS location acquisition using the Fused Location Provider.
 */
class PhoneGpsManager(private val context: Context) {

    companion object {
        private const val TAG = "PhoneGpsManager"
        private const val UPDATE_INTERVAL_MS = 1000L
        /**
         * Accuracy in meters strictly below this grades a fix as FIX_3D; anything else is FIX_2D.
         */
        private const val ACCURACY_THRESHOLD_3D = 20.0f
    }

    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

    // StateFlows for GPS status
    private val _gpsFixStatus = MutableStateFlow(GpsFixStatus.NO_FIX)
    val gpsFixStatus: StateFlow<GpsFixStatus> = _gpsFixStatus

    /**
     * Null means no current accuracy, both before the first fix and after availability is lost.
     */
    private val _gpsAccuracy = MutableStateFlow<Float?>(null)
    val gpsAccuracy: StateFlow<Float?> = _gpsAccuracy

    private val locationRequest = LocationRequest.Builder(
        Priority.PRIORITY_HIGH_ACCURACY,
        UPDATE_INTERVAL_MS
    ).apply {
        // Minimum interval equals the request interval.
        setMinUpdateIntervalMillis(UPDATE_INTERVAL_MS)
        // Wait for an accurate fix before delivering the first update.
        setWaitForAccurateLocation(true)
    }.build()

    @SuppressLint("MissingPermission")
    suspend fun getLastLocation(): GpsSample? {
        return try {
            // The cached location can be null when no fix has been made yet, so the safe call
            // passes null through instead of converting.
            fusedLocationClient.lastLocation.await()?.toGpsSample()
        } catch (e: Exception) {
            // Any failure, including a missing permission, is logged and turned into a null
            // result, so callers cannot tell it apart from having no location.
            Log.e(TAG, "Error getting last location", e)
            null
        }
    }

    /**
     * Checks if location is currently available.
     */
    @SuppressLint("MissingPermission")
    suspend fun isLocationAvailable(): Boolean {
        return try {
            val availability = fusedLocationClient.locationAvailability.await()
            availability.isLocationAvailable
        } catch (e: Exception) {
            Log.e(TAG, "Error checking location availability", e)
            // A failed query reads as unavailable, not as an error.
            false
        }
    }

    /**
     * Returns a Flow of GpsSample updates at 1 Hz.
     *
     * Updates are delivered on the main looper.
     * Each position update is immediately emitted to the Flow.
     */
    @SuppressLint("MissingPermission")
    fun locationFlow(): Flow<GpsSample> = callbackFlow {
        // With a 1000 ms interval this integer division prints 1.
        Log.d(TAG, "Starting GPS location updates at ${1000 / UPDATE_INTERVAL_MS} Hz")

        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val location = result.lastLocation
                if (location != null) {
                    val sample = location.toGpsSample()

                    Log.v(
                        TAG,
                        "GPS: lat=${sample.latitude}, lng=${sample.longitude}, " +
                                "speed=${sample.speed}m/s, bearing=${sample.bearing}deg, " +
                                "accuracy=${sample.accuracy}m"
                    )

                    // GPS Fix state
                    val newStatus = when {
                        // For example, accuracy 12.5 gives FIX_3D, while exactly 20.0 gives FIX_2D
                        // because the comparison is strict.
                        sample.accuracy < ACCURACY_THRESHOLD_3D -> GpsFixStatus.FIX_3D
                        else -> GpsFixStatus.FIX_2D
                    }
                    _gpsAccuracy.value = sample.accuracy
                    // The StateFlows are set before the sample is sent, so a collector that reads
                    // them on receipt sees values matching that sample.
                    _gpsFixStatus.value = newStatus
                    // trySend does not suspend, which fits a plain callback running on the main
                    // looper.
                    trySend(sample)
                }
            }

            override fun onLocationAvailability(availability: LocationAvailability) {
                val isAvailable = availability.isLocationAvailable
                Log.d(TAG, "Location availability: $isAvailable")

                if (!isAvailable) {
                    // Only the unavailable case resets state; regained availability waits for the
                    // next result to set a status.
                    _gpsFixStatus.value = GpsFixStatus.NO_FIX
                    _gpsAccuracy.value = null
                }
            }
        }

        try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            Log.e(TAG, "Location permission not granted", e)
            close(e)
            // Returning here skips awaitClose, since no callback was registered and there is
            // nothing to remove.
            return@callbackFlow
        }

        awaitClose {
            Log.d(TAG, "Stopping GPS location updates")
            // Runs when the collector cancels or the channel closes, so updates stop once nobody
            // collects.
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }
}
