package com.valvivik.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The 25 Hz decimation: both streams interpolated onto a 40 ms grid of sensor time. */
@RunWith(RobolectricTestRunner::class)
class PhoneSensorManagerTest {
    private val sensorManager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val out = mutableListOf<PhoneSensorData>()
    private lateinit var manager: PhoneSensorManager

    @Before
    fun setUp() {
        shadowOf(sensorManager).addSensor(accel)
        shadowOf(sensorManager).addSensor(gyro)
        manager = PhoneSensorManager(RuntimeEnvironment.getApplication())
        scope.launch { manager.dataFlow.toList(out) }
        assertTrue(manager.start())
    }

    @After
    fun tearDown() {
        manager.stop()
        scope.cancel()
    }

    /** Readings at the given milliseconds, in time order; each value is its own time (accel x) or twice it (gyro y). */
    private fun feed(accelMs: List<Long>, gyroMs: List<Long>) {
        (accelMs.map { accel to it } + gyroMs.map { gyro to it }).sortedBy { it.second }.forEach { (sensor, ms) ->
            val v = if (sensor == accel) floatArrayOf(ms.toFloat(), 0f, 9.8f) else floatArrayOf(0f, 2f * ms, 0f)
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(ms * 1_000_000).setValues(v).build())
        }
    }

    private fun emittedMs() = out.map { it.timestampNs / 1_000_000 }

    @Test
    fun unevenStreamsComeOutAt25HzInterpolatedOnTheGrid() {
        // Accelerometer at 100 Hz, gyroscope at 50 Hz, neither on the grid
        feed((1003L..1993L step 10).toList(), (1007L..1987L step 20).toList())

        assertEquals((1040L..1960L step 40).toList(), emittedMs())
        assertEquals((1L..24L).toList(), out.map { it.sequenceNum })
        out.forEach {
            val ms = it.timestampNs / 1_000_000.0
            assertEquals(ms, it.accelX, 1e-3)
            assertEquals(2 * ms, it.gyroY, 1e-3)
        }
        assertEquals(25f, manager.achievedSampleRate.value, 1e-3f)
    }

    @Test
    fun noSampleIsMadeUpAcrossADropoutOrBeforeALateSensor() {
        // Both sensors pause for 100 ms: the ticks inside the gap are skipped
        val before = (1001L..1401L step 10).toList()
        val after = (1501L..1801L step 10).toList()
        feed(before + after, before + after)
        assertEquals((1040L..1400L step 40) + (1520L..1800L step 40), emittedMs())
        assertEquals((1L..18L).toList(), out.map { it.sequenceNum })

        // After a restart the gyroscope starts 500 ms after the accelerometer: the grid re-syncs
        // to the first point both bracket
        manager.stop()
        out.clear()
        assertTrue(manager.start())
        feed((10_001L..10_801L step 10).toList(), (10_501L..10_801L step 10).toList())
        assertEquals((10_520L..10_800L step 40).toList(), emittedMs())
    }
}
