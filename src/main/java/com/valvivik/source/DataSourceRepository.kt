/*
 * Holds the chosen GPS/IMU source in a StateFlow that is read from SharedPreferences when the
 * object is built and written back on each accepted change. Callers raise a session flag through
 * setSessionActive, and while it is true selectSource ignores requests. That flag is not persisted
 * and starts false. checkSensorAvailability queries the system services on each call.
 */
package com.valvivik.source

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for managing GPS/IMU data source selection (internal vs external).
 * Persists the selection via SharedPreferences so it survives app restarts.
 */
class DataSourceRepository(private val context: Context) {

    companion object {
        private const val TAG = "DataSourceRepo"
        private const val PREFS_NAME = "racebox_interceptor_prefs"
        private const val KEY_DATA_SOURCE = "data_source"

        private const val VALUE_EXTERNAL = "external"
        private const val VALUE_INTERNAL = "internal"
    }

    /**
     * loadSavedSource runs while the object is still being built, before the service fields below
     * exist; it uses only context.
     */
    private val _selectedSource = MutableStateFlow(loadSavedSource())
    val selectedSource: StateFlow<DataSource> = _selectedSource

    private val _isSessionActive = MutableStateFlow(false)
    val isSessionActive: StateFlow<Boolean> = _isSessionActive

    private val sensorManager: SensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val locationManager: LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun loadSavedSource(): DataSource {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key defaults to external, and any stored string other than the internal value
        // also maps to External, e.g. "foo" gives External.
        val saved = prefs.getString(KEY_DATA_SOURCE, VALUE_EXTERNAL)
        return when (saved) {
            VALUE_INTERNAL -> DataSource.Internal
            else -> DataSource.External
        }
    }

    private fun saveSource(source: DataSource) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The when is exhaustive over both sources; apply() writes asynchronously, after the
        // StateFlow has already changed in selectSource.
        prefs.edit().putString(KEY_DATA_SOURCE, when (source) {
            DataSource.External -> VALUE_EXTERNAL
            DataSource.Internal -> VALUE_INTERNAL
        }).apply()
    }

    /**
     * Check which sensors are available on this device.
     */
    fun checkSensorAvailability(): SensorAvailability {
        val accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
        val gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
        val gps = try {
            // This reports whether the GPS provider is enabled, not whether hardware exists, so
            // GPS turned off in settings yields false.
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check GPS provider: ${e.message}")
            false
        }

        return SensorAvailability(accel, gyro, gps)
    }

    /**
     * Select a data source. Blocked during active sessions.
     */
    fun selectSource(source: DataSource) {
        // A blocked request returns silently, so callers must watch selectedSource to see it took
        // no effect.
        if (_isSessionActive.value) {
            Log.w(TAG, "Cannot switch data source while session is active")
            return
        }
        _selectedSource.value = source
        saveSource(source)
        Log.i(TAG, "Data source selected: ${source.displayName}")
    }

    /**
     * Set session active state (blocks source switching).
     */
    fun setSessionActive(active: Boolean) {
        // Nothing clears this automatically; the caller must pass false when the session ends, or
        // switching stays blocked.
        _isSessionActive.value = active
        Log.d(TAG, "Session active: $active")
    }
}
