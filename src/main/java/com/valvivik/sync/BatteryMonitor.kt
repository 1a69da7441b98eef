package com.valvivik.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Monitors battery level, charging state, and power save mode.
 * Emits [BatteryState] via [StateFlow], including whether sync should pause.
 *
 * Uses [Intent.ACTION_BATTERY_CHANGED] sticky broadcasts for battery info.
 *
 * Hysteresis: pauses at ≤20%, resumes at ≥25% (non-charging).
 */
class BatteryMonitor(private val context: Context) {

    companion object {
        private const val TAG = "BatteryMonitor"

        /** Battery level at or below which sync should be paused. */
        const val PAUSE_THRESHOLD = 20

        /** Battery level at or above which sync can resume (from a paused state). */
        const val RESUME_THRESHOLD = 25
    }

    /**
     * Placeholder until the first broadcast arrives; level 100 and not charging keep sync unpaused
     * meanwhile.
     */
    private val _state = MutableStateFlow(
        BatteryState(
            level = 100,
            isCharging = false,
            isPowerSaveMode = false,
            shouldPauseSync = false,
        )
    )

    /** Current battery state as a [StateFlow]. */
    val state: StateFlow<BatteryState> = _state

    /**
     * Kept across updates so levels between the thresholds (21–24%) keep whatever pause state came
     * before.
     */
    private var isPaused = false

    private val powerManager: PowerManager by lazy {
        context.getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_BATTERY_CHANGED -> handleBatteryChanged(intent)
                // This broadcast carries no battery extras, so the last known level and charging
                // flag are reused.
                PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> handlePowerSaveModeChanged()
            }
        }
    }

    private fun handleBatteryChanged(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Scale is clamped to at least 1 to avoid division by zero. Example: level 45, scale 50
        // gives 90%. A missing level (-1) gives a negative percent, which counts as at or below
        // the pause threshold.
        val percent = (level * 100) / scale.coerceAtLeast(1)

        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL

        updateState(percent, isCharging)
    }

    private fun handlePowerSaveModeChanged() {
        val current = _state.value
        updateState(current.level, current.isCharging)
    }

    /**
     * Example, not charging: 30% → 22% stays running; 20% pauses; 23% stays paused; 25% resumes.
     * Charging clears the pause at any level.
     */
    private fun updateState(level: Int, charging: Boolean) {
        val psm = powerManager.isPowerSaveMode

        // Hysteresis logic:
        // - If charging, never pause
        // - If not charging:
        //   - Pause when battery ≤ PAUSE_THRESHOLD or power save mode is on
        //   - Resume only when battery ≥ RESUME_THRESHOLD AND not in power save mode
        if (charging) {
            isPaused = false
        } else if (psm) {
            isPaused = true
        } else if (level <= PAUSE_THRESHOLD) {
            isPaused = true
        } else if (level >= RESUME_THRESHOLD && isPaused) {
            isPaused = false
        }

        val newState = BatteryState(
            level = level,
            isCharging = charging,
            isPowerSaveMode = psm,
            shouldPauseSync = isPaused,
        )

        // Skips identical states so repeated broadcasts don't log or emit.
        if (newState != _state.value) {
            Log.d(TAG, "Battery state changed: level=${level}%, charging=$charging, " +
                    "powerSave=$psm, pauseSync=$isPaused")
            _state.value = newState
        }
    }

    /**
     * Start monitoring battery state by registering for broadcasts.
     */
    fun start() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        // Battery-changed is sticky, so registration returns the last battery intent; feeding it
        // in fills real values before the next broadcast.
        val sticky = context.registerReceiver(batteryReceiver, filter)
        if (sticky != null) {
            handleBatteryChanged(sticky)
        }
        Log.d(TAG, "Battery monitoring started")
    }

    /**
     * Stop monitoring battery state by unregistering the broadcast receiver.
     */
    fun stop() {
        // unregisterReceiver throws IllegalArgumentException when not registered, so stop()
        // tolerates repeated calls and calls made before start().
        try {
            context.unregisterReceiver(batteryReceiver)
            Log.d(TAG, "Battery monitoring stopped")
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Battery receiver already unregistered")
        }
    }
}
