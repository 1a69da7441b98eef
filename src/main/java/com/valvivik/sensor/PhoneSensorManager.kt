package com.valvivik.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages phone sensors (accelerometer + gyroscope) with timestamp-based
 * interpolation to align both streams to a common target rate.
 *
 * We buffer timestamped samples from both sensors and interpolate both to
 * fixed 40ms (25Hz) ticks using each sample's SensorEvent.timestamp
 * (nanoseconds since boot), keeping the two streams aligned in time
 * regardless of per-sensor rate asymmetry.
 *
 * @see PhoneSensorData for the output format
 */
class PhoneSensorManager(context: Context) : SensorEventListener {

    companion object {
        private const val TAG = "PhoneSensor"

        /** Target decimation interval: 40ms = 25Hz */
        private const val TARGET_INTERVAL_NS = 40_000_000L  // 40ms in nanoseconds

        /** Max gap between bracketing samples before we consider it a discontinuity */
        private const val GAP_THRESHOLD_NS = 80_000_000L  // 80ms

        /** Maximum number of samples kept per sensor buffer */
        private const val BUFFER_SIZE = 10

        /** Number of recent sample timestamps to track for achieved rate calculation */
        private const val SAMPLE_RATE_WINDOW_SIZE = 25

        /** Rate update throttle: recalculate every N samples */
        private const val RATE_UPDATE_INTERVAL = 10

        /** Smoothing factor for exponential moving average on achieved rate */
        private const val RATE_SMOOTHING_ALPHA = 0.2f

        /** Number of raw sample timestamps to track for raw rate calculation */
        private const val RAW_RATE_WINDOW_SIZE = 100

        /** Rate update throttle for raw G-sensor data */
        private const val RAW_RATE_UPDATE_INTERVAL = 25
    }

    // ==================== State ====================

    enum class State { STOPPED, STARTING, RUNNING, ERROR }

    // ==================== Flows ====================

    private val _state = MutableStateFlow(State.STOPPED)
    val state: StateFlow<State> = _state

    /**
     * With replay 0, tryEmit never suspends. It returns false only when a subscriber is too slow
     * and all 128 extra slots are full, and values are discarded when nobody collects. 128 slots
     * hold about 5.1s of 25Hz output.
     */
    private val _dataFlow = MutableSharedFlow<PhoneSensorData>(
        replay = 0,
        extraBufferCapacity = 128
    )
    val dataFlow: SharedFlow<PhoneSensorData> = _dataFlow

    /**
     * 512 slots, since the raw stream runs at the gyroscope's native rate rather than 25Hz.
     */
    private val _rawDataFlow = MutableSharedFlow<PhoneSensorData>(
        replay = 0,
        extraBufferCapacity = 512
    )
    val rawDataFlow: SharedFlow<PhoneSensorData> = _rawDataFlow

    private val _sampleCount = MutableStateFlow(0L)
    val sampleCount: StateFlow<Long> = _sampleCount

    private val _rawSampleCount = MutableStateFlow(0L)
    val rawSampleCount: StateFlow<Long> = _rawSampleCount

    private val _achievedSampleRate = MutableStateFlow(0f)
    val achievedSampleRate: StateFlow<Float> = _achievedSampleRate

    private val _rawSampleRate = MutableStateFlow(0f)
    val rawSampleRate: StateFlow<Float> = _rawSampleRate

    private val _debugStatus = MutableStateFlow("")
    val debugStatus: StateFlow<String> = _debugStatus

    // ==================== Sensor References ====================

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * getDefaultSensor returns null when the device lacks the sensor; isAvailable() needs both.
     */
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    // ==================== Working State ====================

    // Decimation state
    private var lastEmittedNs = 0L
    private var sampleCounter = 0L

    // Diagnostic: limit sensor event logging to avoid flooding logcat
    private var lastSensorLogTimeMs = 0L
    private var lastTryEmitLogTimeMs = 0L

    // Ring buffers for timestamp-based interpolation
    private val accelBuffer = ArrayDeque<TimestampedSample>(BUFFER_SIZE + 2)
    private val gyroBuffer = ArrayDeque<TimestampedSample>(BUFFER_SIZE + 2)

    // Pre-allocated scratch arrays for interpolation output (avoids per-emit allocation)
    private val scratchAccel = FloatArray(3)
    private val scratchGyro = FloatArray(3)

    // Dropped sample diagnostics
    private var decimatedDropsSinceLastLog = 0
    private var lastDecimatedDropLogMs = 0L
    private var rawDropsSinceLastLog = 0
    private var lastRawDropLogMs = 0L

    // Sample rate tracking — decimated
    private val sampleTimestamps = ArrayDeque<Long>(SAMPLE_RATE_WINDOW_SIZE + 1)
    private var rateUpdateCounter = 0

    // Sample rate tracking — raw G-sensor (non-decimated)
    private var rawSampleCounter = 0L
    private val rawSampleTimestamps = ArrayDeque<Long>(RAW_RATE_WINDOW_SIZE + 1)
    private var rawRateUpdateCounter = 0

    // Latest raw events for tryEmitRaw
    @Volatile
    private var latestAccel: TimestampedSample? = null
    @Volatile
    private var latestGyro: TimestampedSample? = null

    // HandlerThread for dedicated sensor callback thread
    private var sensorThread: HandlerThread? = null
    private var sensorHandler: Handler? = null

    // ==================== Public API ====================

    /**
     * Get sensor information for logging
     * @return Pair of (accelerometer info, gyroscope info), each null if that sensor is unavailable
     */
    fun getSensorInfo(): Pair<SensorInfo?, SensorInfo?> {
        // Either entry is null when no such sensor was found.
        val accelInfo = accelerometer?.let {
            SensorInfo(
                name = it.name,
                vendor = it.vendor,
                version = it.version,
                resolution = it.resolution,
                maxRange = it.maximumRange,
                minDelay = it.minDelay,
                power = it.power
            )
        }

        val gyroInfo = gyroscope?.let {
            SensorInfo(
                name = it.name,
                vendor = it.vendor,
                version = it.version,
                resolution = it.resolution,
                maxRange = it.maximumRange,
                minDelay = it.minDelay,
                power = it.power
            )
        }

        return Pair(accelInfo, gyroInfo)
    }

    /**
     * Check if sensors are available on this device
     */
    fun isAvailable(): Boolean {
        return accelerometer != null && gyroscope != null
    }

    /**
     * Start sensor collection with timestamp-based decimation to 25Hz.
     * @return true if sensors started successfully
     */
    fun start(): Boolean {
        // A repeated start() while running keeps the existing thread and registration.
        if (_state.value == State.RUNNING) {
            Log.w(TAG, "Sensors already running")
            return true
        }

        if (!isAvailable()) {
            Log.e(TAG, "Sensors not available on this device")
            _state.value = State.ERROR
            return false
        }

        _state.value = State.STARTING

        // Log detailed sensor info
        accelerometer?.let {
            Log.i(TAG, "Accelerometer: ${it.name}, vendor=${it.vendor}, minDelay=${it.minDelay}\u00b5s, maxRange=${it.maximumRange}")
        }
        gyroscope?.let {
            Log.i(TAG, "Gyroscope: ${it.name}, vendor=${it.vendor}, minDelay=${it.minDelay}\u00b5s, maxRange=${it.maximumRange}")
        }

        // Create a dedicated HandlerThread for sensor callbacks.
        val thread = HandlerThread("PhoneSensorThread").also { it.start() }
        // While registered, sensor callbacks run on this thread, along with the buffer, counter
        // and decimation updates they make.
        sensorThread = thread
        sensorHandler = Handler(thread.looper)

        // Register sensor listeners independently so one failure doesn't block the other.
        val accelRegistered = sensorManager.registerListener(
            this,
            accelerometer,
            SensorManager.SENSOR_DELAY_FASTEST,
            sensorHandler
        )

        val gyroRegistered = sensorManager.registerListener(
            this,
            gyroscope,
            SensorManager.SENSOR_DELAY_FASTEST,
            sensorHandler
        )

        if (accelRegistered && gyroRegistered) {
            _state.value = State.RUNNING
            Log.i(TAG, "Sensors started successfully")
            return true
        } else {
            Log.e(TAG, "Failed to register sensors: accel=$accelRegistered, gyro=$gyroRegistered")
            // stop() sets STOPPED, so ERROR has to be assigned after it to persist.
            stop()
            _state.value = State.ERROR
            return false
        }
    }

    /**
     * Stop sensor collection and reset all counters.
     */
    fun stop() {
        // Listeners are removed before the callback thread is quit, so no new events are posted to
        // its looper afterwards.
        sensorManager.unregisterListener(this)
        sensorThread?.quitSafely()
        // Events already queued there still run; waiting for the thread keeps them off the state
        // cleared below.
        sensorThread?.join()
        sensorThread = null
        sensorHandler = null
        accelBuffer.clear()
        gyroBuffer.clear()
        lastEmittedNs = 0L
        sampleCounter = 0L
        _sampleCount.value = 0L
        _achievedSampleRate.value = 0f
        sampleTimestamps.clear()
        rateUpdateCounter = 0
        rawSampleCounter = 0L
        _rawSampleCount.value = 0L
        _rawSampleRate.value = 0f
        rawSampleTimestamps.clear()
        rawRateUpdateCounter = 0
        latestAccel = null
        latestGyro = null
        _state.value = State.STOPPED
        Log.i(TAG, "Sensors stopped")
    }

    // ==================== Sensor Callback ====================

    override fun onSensorChanged(event: SensorEvent) {
        val eventTimestampNs = event.timestamp
        val sensor = event.sensor
        var isRawTrigger = false

        when (sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val sample = TimestampedSample(
                    timestampNs = eventTimestampNs,
                    x = event.values[0],
                    y = event.values[1],
                    z = event.values[2]
                )
                addToBuffer(accelBuffer, sample)
                latestAccel = sample
            }

            Sensor.TYPE_GYROSCOPE -> {
                val sample = TimestampedSample(
                    timestampNs = eventTimestampNs,
                    x = event.values[0],
                    y = event.values[1],
                    z = event.values[2]
                )
                addToBuffer(gyroBuffer, sample)
                latestGyro = sample
                // Gyro events drive the raw stream
                isRawTrigger = true
            }

            else -> {}  // Unknown sensor types add no samples
        }

        // Diagnostic: log buffer state periodically to verify samples are arriving
        val nowMs = System.currentTimeMillis()
        if (nowMs - lastSensorLogTimeMs > 2000L) {
            lastSensorLogTimeMs = nowMs
            Log.d(TAG, "onSensorChanged: accelBuffer=${accelBuffer.size}, gyroBuffer=${gyroBuffer.size}, " +
                    "decimated=$sampleCounter, raw=$rawSampleCounter")
        }

        // Raw emission runs before decimation. Accelerometer events only refresh latestAccel for
        // the next gyroscope-driven emission.
        if (isRawTrigger) {
            tryEmitRaw(eventTimestampNs)
        }
        tryEmitDecimated()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        Log.d(TAG, "Sensor ${sensor.name} accuracy changed to $accuracy")
    }

    // ==================== Buffer Management ====================

    private fun addToBuffer(buffer: ArrayDeque<TimestampedSample>, sample: TimestampedSample) {
        buffer.addLast(sample)
        // Caps each buffer at the 10 newest samples. If one sensor runs well ahead of the other,
        // its older samples are evicted before a bracket forms, which leads to the re-sync in
        // tryEmitDecimated.
        while (buffer.size > BUFFER_SIZE) {
            buffer.removeFirst()
        }
    }

    // ==================== Decimated Path (40ms / 25Hz) ====================

    /**
     * Attempt to emit decimated samples at the 40ms grid points while both
     * sensor buffers contain bracketing samples around the next target time.
     *
     * Called after each sensor event (on sensor thread). May emit several
     * samples per call if enough data is available.
     */
    private fun tryEmitDecimated() {
        // Initialize target grid on first call
        if (lastEmittedNs == 0L) {
            // Long.MAX_VALUE stands for an empty buffer, so minOf picks the other sensor's first
            // sample.
            val accelFirst = accelBuffer.firstOrNull()?.timestampNs ?: Long.MAX_VALUE
            val gyroFirst = gyroBuffer.firstOrNull()?.timestampNs ?: Long.MAX_VALUE
            val earliest = minOf(accelFirst, gyroFirst)
            if (earliest == Long.MAX_VALUE) return  // No data yet
            // Snaps the grid to a multiple of 40ms at or before the first sample, so every emitted
            // timestamp is a whole multiple of TARGET_INTERVAL_NS. Example: earliest 1_234_567_890
            // gives 1_200_000_000 and a first target of 1_240_000_000. Zero doubles as the
            // not-yet-initialized marker, which stop() restores.
            lastEmittedNs = (earliest / TARGET_INTERVAL_NS) * TARGET_INTERVAL_NS
            Log.d(TAG, "tryEmitDecimated: initialized lastEmittedNs=$lastEmittedNs from minTs=$earliest")
        }

        while (true) {
            val targetNs = lastEmittedNs + TARGET_INTERVAL_NS

            // Find bracketing samples in each buffer
            val accelSamples = findBracketingSamples(accelBuffer, targetNs)
            val gyroSamples = findBracketingSamples(gyroBuffer, targetNs)

            if (accelSamples == null || gyroSamples == null) {
                // Detect when target falls behind available buffer range and re-sync
                val accelFirstAfter = accelBuffer.firstOrNull()?.timestampNs ?: Long.MAX_VALUE
                val gyroFirstAfter = gyroBuffer.firstOrNull()?.timestampNs ?: Long.MAX_VALUE
                val minBufferTs = minOf(accelFirstAfter, gyroFirstAfter)

                // Re-sync only when the target lies before every buffered sample, which means the
                // samples around it were already evicted. If the target is at or past the oldest
                // sample, bracketing failed only because newer data has not arrived yet.
                if (minBufferTs == Long.MAX_VALUE || targetNs >= minBufferTs) {
                    break  // Need more sensor data before we can emit
                }

                val oldLastEmitted = lastEmittedNs
                // Re-sync to align with current buffer
                lastEmittedNs = (minBufferTs / TARGET_INTERVAL_NS) * TARGET_INTERVAL_NS
                Log.w(TAG, "tryEmitDecimated: target fell behind buffer, re-syncing. " +
                        "oldLastEmitted=$oldLastEmitted, newLastEmitted=$lastEmittedNs, " +
                        "bufferStart=$minBufferTs, skippedMs=${(lastEmittedNs - oldLastEmitted) / 1_000_000}")
                continue
            }

            val (accelBefore, accelAfter) = accelSamples
            val accelGap = accelAfter.timestampNs - accelBefore.timestampNs
            val (gyroBefore, gyroAfter) = gyroSamples
            val gyroGap = gyroAfter.timestampNs - gyroBefore.timestampNs

            when {
                // A bracket wider than 80ms in either sensor is treated as a dropout. The grid
                // point advances without emitting, so no value is interpolated across the gap. The
                // index still has no holes, but timestamps jump by 80ms or more.
                accelGap > GAP_THRESHOLD_NS || gyroGap > GAP_THRESHOLD_NS -> {
                    // Sensor discontinuity — skip this tick
                    Log.d(TAG, "Timestamp discontinuity detected: accelGap=${accelGap/1_000_000}ms, gyroGap=${gyroGap/1_000_000}ms")
                    lastEmittedNs = targetNs
                    trimBuffers()
                }

                else -> {
                    // Valid interpolation — emit at this grid point
                    interpolate(targetNs, accelBefore, accelAfter, scratchAccel)
                    interpolate(targetNs, gyroBefore, gyroAfter, scratchGyro)

                    sampleCounter++
                    _sampleCount.value = sampleCounter
                    // Rate uses grid timestamps, so skipped ticks widen the window and lower the
                    // reported rate below 25Hz.
                    updateSampleRate(targetNs)

                    val emitted = _dataFlow.tryEmit(
                        PhoneSensorData(
                            timestampNs = targetNs,
                            sequenceNum = sampleCounter,
                            accelX = scratchAccel[0].toDouble(),
                            accelY = scratchAccel[1].toDouble(),
                            accelZ = scratchAccel[2].toDouble(),
                            gyroX = scratchGyro[0].toDouble(),
                            gyroY = scratchGyro[1].toDouble(),
                            gyroZ = scratchGyro[2].toDouble()
                        )
                    )
                    // Failed emits are reported at most once per second, and the count resets
                    // after each report. The sample still counts in sampleCounter and the grid
                    // still advances.
                    if (!emitted) {
                        decimatedDropsSinceLastLog++
                        val nowMs = SystemClock.elapsedRealtime()
                        if (nowMs - lastDecimatedDropLogMs >= 1000L) {
                            Log.w(TAG, "SharedFlow buffer full \u2014 dropped $decimatedDropsSinceLastLog samples (total: $sampleCounter)")
                            lastDecimatedDropLogMs = nowMs
                            decimatedDropsSinceLastLog = 0
                        }
                    }
                    lastEmittedNs = targetNs
                    trimBuffers()
                }
            }
        }

        // Periodic diagnostic log for debugging
        val diagNowMs = System.currentTimeMillis()
        if (diagNowMs - lastTryEmitLogTimeMs > 5000L) {
            lastTryEmitLogTimeMs = diagNowMs
            // Logged every 5 seconds whether or not emission is stalled, comparing the next target
            // with each buffer's range. An empty buffer shows as Long.MAX_VALUE..0.
            val targetNsDiag = lastEmittedNs + TARGET_INTERVAL_NS
            val accelFirst = accelBuffer.firstOrNull()?.timestampNs ?: Long.MAX_VALUE
            val accelLast = accelBuffer.lastOrNull()?.timestampNs ?: 0L
            val gyroFirst = gyroBuffer.firstOrNull()?.timestampNs ?: Long.MAX_VALUE
            val gyroLast = gyroBuffer.lastOrNull()?.timestampNs ?: 0L
            Log.d(TAG, "tryEmitDecimated: waiting for samples. targetNs=$targetNsDiag, " +
                    "accel=[$accelFirst..$accelLast], gyro=[$gyroFirst..$gyroLast]")
        }
    }

    /**
     * Find a before/after pair of samples that bracket [targetNs] in the given buffer.
     * Returns null if no valid pair exists (need more samples).
     */
    private fun findBracketingSamples(
        buffer: ArrayDeque<TimestampedSample>,
        targetNs: Long
    ): Pair<TimestampedSample, TimestampedSample>? {
        if (buffer.size < 2) return null

        var before: TimestampedSample? = null
        var after: TimestampedSample? = null

        // Assumes each buffer is in nondecreasing timestamp order. The result is the last sample
        // at or before the target and the first one after it. A sample exactly on the target
        // counts as before, giving t = 0.
        for (sample in buffer) {
            if (sample.timestampNs <= targetNs) {
                before = sample
            } else {
                after = sample
                break
            }
        }

        return if (before != null && after != null) before to after else null
    }

    /**
     * Linearly interpolate sensor values at [targetNs] between [before] and [after].
     * Writes result to the provided [out] array to avoid allocation.
     */
    private fun interpolate(targetNs: Long, before: TimestampedSample, after: TimestampedSample, out: FloatArray) {
        val span = (after.timestampNs - before.timestampNs).toFloat()
        // Fraction of the way from before to after. Example: before at 1_230ms, after at 1_250ms
        // and target 1_240ms give t = 0.5 and the midpoint values. A zero span yields the before
        // values unchanged.
        val t = if (span > 0f) (targetNs - before.timestampNs).toFloat() / span else 0f

        out[0] = before.x + t * (after.x - before.x)
        out[1] = before.y + t * (after.y - before.y)
        out[2] = before.z + t * (after.z - before.z)
    }

    /**
     * Discard old samples that are clearly behind our emission point.
     */
    private fun trimBuffers() {
        // Keeps samples up to 80ms behind the last emitted point and never fewer than two per
        // buffer. Example: lastEmittedNs at 2_000ms drops samples older than 1_920ms.
        val oldest = lastEmittedNs - GAP_THRESHOLD_NS
        while (accelBuffer.size > 2 && accelBuffer.first().timestampNs < oldest) {
            accelBuffer.removeFirst()
        }
        while (gyroBuffer.size > 2 && gyroBuffer.first().timestampNs < oldest) {
            gyroBuffer.removeFirst()
        }
    }

    // ==================== Raw Path (G-sensor) ====================

    private fun tryEmitRaw(_triggerTimestampNs: Long) {
        // Both sensors must have reported at least once since start; until then nothing is
        // emitted.
        val a = latestAccel ?: return
        val g = latestGyro ?: return

        // Only emit if both sensors have contributed roughly equally.
        // If one sensor is stale by more than 50ms, skip this sample.
        val dtNs = kotlin.math.abs(a.timestampNs - g.timestampNs)
        // The difference is in nanoseconds, so 50_000_000 is 50ms. Pairs whose latest
        // accelerometer and gyroscope readings are further apart are neither emitted nor counted.
        if (dtNs > 50_000_000L) return  // 50ms tolerance

        rawSampleCounter++
        _rawSampleCount.value = rawSampleCounter
        updateRawSampleRate(g.timestampNs)

        // The raw sample uses the latest readings as they are, without interpolation, stamped with
        // the gyroscope time.
        val emitted = _rawDataFlow.tryEmit(
            PhoneSensorData(
                timestampNs = g.timestampNs,
                sequenceNum = rawSampleCounter,
                accelX = a.x.toDouble(),
                accelY = a.y.toDouble(),
                accelZ = a.z.toDouble(),
                gyroX = g.x.toDouble(),
                gyroY = g.y.toDouble(),
                gyroZ = g.z.toDouble()
            )
        )
        if (!emitted) {
            rawDropsSinceLastLog++
            val nowMs = SystemClock.elapsedRealtime()
            if (nowMs - lastRawDropLogMs >= 1000L) {
                Log.w(TAG, "Raw SharedFlow buffer full \u2014 dropped $rawDropsSinceLastLog samples (total: $rawSampleCounter)")
                lastRawDropLogMs = nowMs
                rawDropsSinceLastLog = 0
            }
        }
    }

    /**
     * Update the achieved raw sample rate (non-decimated G-sensor).
     * Uses its own ring buffer and EMA to track the natural IMU rate.
     */
    private fun updateRawSampleRate(timestampNs: Long) {
        rawSampleTimestamps.addLast(timestampNs)
        while (rawSampleTimestamps.size > RAW_RATE_WINDOW_SIZE) {
            rawSampleTimestamps.removeFirst()
        }

        rawRateUpdateCounter++
        if (rawRateUpdateCounter < RAW_RATE_UPDATE_INTERVAL) return
        // Recomputed every 25 raw samples over up to 100 timestamps, that is, 99 intervals.
        rawRateUpdateCounter = 0

        val size = rawSampleTimestamps.size
        if (size < 2) return

        val oldestTs = rawSampleTimestamps.first()
        val newestTs = rawSampleTimestamps.last()
        val elapsedNs = newestTs - oldestTs

        if (elapsedNs <= 0) return

        val samplesInWindow = size - 1
        val instantRate = samplesInWindow.toFloat() / (elapsedNs / 1_000_000_000f)

        val current = _rawSampleRate.value
        _rawSampleRate.value = if (current <= 0f) {
            instantRate
        } else {
            RATE_SMOOTHING_ALPHA * instantRate + (1f - RATE_SMOOTHING_ALPHA) * current
        }
    }

    // ==================== Rate Tracking ====================

    /**
     * Update the achieved sample rate using a ring buffer of recent sample timestamps.
     *
     * Calculates instantaneous rate from the oldest and newest timestamps in the
     * window, then applies exponential moving average smoothing to prevent display
     * jitter. Updates are throttled to every [RATE_UPDATE_INTERVAL] samples.
     */
    private fun updateSampleRate(timestampNs: Long) {
        sampleTimestamps.addLast(timestampNs)
        while (sampleTimestamps.size > SAMPLE_RATE_WINDOW_SIZE) {
            sampleTimestamps.removeFirst()
        }

        // Throttle rate calculation to every N samples
        rateUpdateCounter++
        if (rateUpdateCounter < RATE_UPDATE_INTERVAL) return
        // The first rate appears after 10 samples and is computed from those 10 timestamps. Later
        // rates use up to 25.
        rateUpdateCounter = 0

        val size = sampleTimestamps.size
        if (size < 2) return

        val oldestTs = sampleTimestamps.first()
        val newestTs = sampleTimestamps.last()
        val elapsedNs = newestTs - oldestTs

        if (elapsedNs <= 0) return

        val samplesInWindow = size - 1
        // Example: 25 timestamps spanning 960ms give 24 intervals / 0.96s = 25Hz.
        val instantRate = samplesInWindow.toFloat() / (elapsedNs / 1_000_000_000f)

        // Exponential moving average for smooth display
        val current = _achievedSampleRate.value
        _achievedSampleRate.value = if (current <= 0f) {
            instantRate
        } else {
            // Alpha 0.2 gives the new reading one fifth of the weight. Example: current 20Hz and
            // instant 25Hz give 21Hz. A non-positive current, as after stop(), takes the instant
            // rate directly.
            RATE_SMOOTHING_ALPHA * instantRate + (1f - RATE_SMOOTHING_ALPHA) * current
        }
    }
}
