package com.valvivik.calibration

/**
 * Phone sensor state as the main screen shows it. The service derives it from
 * PhoneSensorManager.state; only Error carries a message.
 */
sealed class PhoneSensorState {
    object Stopped : PhoneSensorState()
    object Starting : PhoneSensorState()
    object Active : PhoneSensorState()
    data class Error(val message: String) : PhoneSensorState()
}
