/*
 * Runs the whole app under Robolectric with the phone's accelerometer, gyroscope and GPS as the
 * data source, and checks both the server log and the screen. setUp resets the shared AppHost,
 * signs in, grants permissions, sets a battery capacity and enables the GPS provider, and it must
 * run before any service or activity exists. openMain registers the shadow sensors first, then
 * creates the service and MainActivity, and waits for the server's hello. tap clicks a view and
 * delivers the start-service commands that the click queued. Each test starts a phone session, or
 * refuses one, and inspects which sensor and location listeners remain registered.
 */
package com.valvivik.sensor

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.SystemClock
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.valvivik.AppHost
import com.valvivik.AppHost.waitUntil
import com.valvivik.R
import com.valvivik.calibration.PhoneSensorState
import com.valvivik.source.DataSource
import com.valvivik.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The phone's own sensors as the data source, through MainActivity, the service and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class PhoneSourceTest {
    /**
     * Getters resolve the system services on each use, against AppHost.app as it stands after
     * setUp's reset.
     */
    private val sensorManager get() = AppHost.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locationManager get() = AppHost.app.getSystemService(LocationManager::class.java)
    private val accel = sensor(Sensor.TYPE_ACCELEROMETER, "Accel 3000")
    private val gyro = sensor(Sensor.TYPE_GYROSCOPE, "Gyro 3000")
    private lateinit var main: MainActivity

    /**
     * Builds a shadow sensor with a display name, and sets the vendor field by reflection because
     * Sensor has no public setter for it.
     */
    private fun sensor(type: Int, name: String) = ShadowSensor.newInstance(type).also {
        shadowOf(it).setName(name)
        ReflectionHelpers.setField(it, "mVendor", "Acme")
    }

    @Before
    fun setUp() {
        AppHost.reset()
        AppHost.signIn()
        AppHost.grantPermissions()
        shadowOf(AppHost.app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Sensors are added before the service and the activity are built, so anything they query at
     * creation already sees them. Waiting for hello ensures the server link is up before the test
     * taps anything.
     */
    private fun openMain(vararg sensors: Sensor) {
        sensors.forEach { shadowOf(sensorManager).addSensor(it) }
        AppHost.service()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.deliverStartCommands()
        waitUntil { AppHost.server.log().any { it.contains("hello") } }
    }

    private fun tap(id: Int) {
        main.findViewById<View>(id).performClick()
        AppHost.deliverStartCommands()
        waitUntil { true }
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /** Switches to the phone and starts a session, as a user taps them. */
    private fun startPhoneSession() {
        tap(R.id.switchDataSource)
        tap(R.id.btnStartStop)
        waitUntil { AppHost.server.log().any { it.contains("session_start") } }
    }

    /**
     * Returns true only when the service has a phone sensor manager that is registered as a sensor
     * listener and at least one GPS location listener exists. A null manager yields false through
     * the == true comparison.
     */
    private fun phoneInUse(): Boolean {
        val svc = AppHost.service()
        return svc.phoneSensorManager?.let { shadowOf(sensorManager).hasListener(it) } == true &&
            shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty()
    }

    @Test
    fun sessionOnThePhoneSendsTelemetryAndShowsRateAndFix() {
        openMain(accel, gyro)
        startPhoneSession()
        waitUntil { phoneInUse() }

        // A 4 m accuracy is under the 20 m boundary, so the screen should show a 3D fix and ±4m.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 38.72; longitude = -9.14; altitude = 80.0; accuracy = 4f; speed = 12f; bearing = 90f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        waitUntil { text(R.id.txtGpsFixStatus) == "📡 3D" }
        // Two seconds at 100 Hz: the phone lies flat (gravity on z) and rolls at 0.1 rad/s
        for (i in 1..200) {
            // 200 pairs of readings 10 ms apart, starting just after 1 s of sensor time. Each
            // gyroscope reading lags its accelerometer reading by 5 ms, so the two streams are
            // interleaved rather than simultaneous.
            val t = 1_000_000_000L + i * 10_000_000L
            send(accel, t, 0f, 0f, 9.80665f)
            send(gyro, t + 5_000_000L, 0.1f, 0f, 0f)
        }

        val uuid = AppHost.service().tcpForwarder.currentSessionUuid!!
        // The records and the rate label fill in asynchronously, so both are polled together
        // before the screenshot is taken.
        waitUntil { AppHost.server.records(uuid).size == 49 && text(R.id.txtSampleRate) == "25.0 Hz" }
        AppHost.screenshot(main, "phone-source")

        // Delta records in RaceBox units (g, deg/s) with the phone's fix
        val record = JSONObject(AppHost.server.records(uuid).values.last())
        // 9.80665 m/s² divided by standard gravity is 1 g on z. 0.1 rad/s becomes about 5.73
        // deg/s.
        assertEquals(1.0, record.getDouble("az"), 1e-6)
        assertEquals(Math.toDegrees(0.1), record.getDouble("gx"), 1e-4)
        assertEquals(38.72, record.getDouble("la"), 1e-9)
        // A speed of 12 m/s arrives as 12000, and fx is 3 for the 3D fix.
        assertEquals(12_000, record.getInt("sp"))
        assertEquals(3, record.getInt("fx"))
        assertEquals(listOf("Accelerometer: ✓", "Gyroscope: ✓", "GPS: ✓", "±4m"),
            listOf(R.id.txtAccelStatus, R.id.txtGyroStatus, R.id.txtGpsStatus, R.id.txtGpsAccuracy).map { text(it) })

        // A long press on the sensor panel shows the hardware of both sensors
        main.findViewById<View>(R.id.layoutSensorStatus).performLongClick()
        // The long press opens a dialog, and its standard message view holds the hardware text for
        // both sensors.
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message, message.contains("Name: Accel 3000") && message.contains("Name: Gyro 3000"))
    }

    /**
     * Timestamps are in nanoseconds, which is the unit of sensor event time.
     */
    private fun send(sensor: Sensor, timestampNs: Long, vararg values: Float) =
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(timestampNs).setValues(values).build())

    @Test
    fun switchRefusesThePhoneWithoutAGyroscope() {
        openMain(accel)
        tap(R.id.switchDataSource)

        // With only an accelerometer registered, the switch is refused with a toast, stays
        // unchecked and leaves the external source selected.
        assertEquals("Required sensors not available", ShadowToast.getTextOfLatestToast())
        assertFalse(main.findViewById<CompoundButton>(R.id.switchDataSource).isChecked)
        assertEquals(DataSource.External, AppHost.service().dataSourceRepository.selectedSource.value)
    }

    @Test
    fun switchingBackAndStoppingReleaseTheSensorsAndGps() {
        openMain(accel, gyro)
        startPhoneSession()
        val svc = AppHost.service()
        waitUntil { phoneInUse() }

        // Switching back to the external source mid-session must drop every GPS and sensor
        // listener, clear the service's phone sensor manager and hide the sensor panel.
        tap(R.id.switchDataSource)
        waitUntil { shadowOf(locationManager).getLocationUpdateListeners().isEmpty() }
        assertNull(svc.phoneSensorManager)
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        assertEquals(DataSource.External, svc.dataSourceRepository.selectedSource.value)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layoutSensorStatus).visibility)

        // Switching to the phone again re-registers both sensors and GPS. Stopping the session
        // then releases them and leaves the state Stopped.
        tap(R.id.switchDataSource)
        waitUntil { phoneInUse() && svc.phoneSensorState.value == PhoneSensorState.Active }

        tap(R.id.btnStartStop)
        waitUntil { shadowOf(locationManager).getLocationUpdateListeners().isEmpty() }
        assertFalse(svc.isRunning.value)
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        assertEquals(PhoneSensorState.Stopped, svc.phoneSensorState.value)
    }

    @Test
    fun askingForLocationWhenSwitchingMidSessionLeavesTheSessionRunning() {
        openMain(accel, gyro)
        tap(R.id.btnStartStop)
        waitUntil { AppHost.server.log().any { it.contains("session_start") } }
        // Fine location is denied only after the session has started, so the switch has to ask for
        // it while a session is running.
        shadowOf(AppHost.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tap(R.id.switchDataSource)

        // The user allows location: no second CONNECT start, the session button keeps its label
        val request = shadowOf(main).lastRequestedPermission
        // An all-zero result array means every permission was granted, because PERMISSION_GRANTED
        // is 0. nextStartedService being null then shows that granting sent no new start command.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        assertNull(shadowOf(AppHost.app).nextStartedService)
        assertEquals("Stop Session", text(R.id.btnStartStop))
    }

    @Test
    fun sensorsThatFailToRegisterShowTheError() {
        openMain(accel, gyro)
        // Forcing registration to fail must show the error text and must leave no listener behind.
        shadowOf(sensorManager).setForceListenersToFail(true)
        startPhoneSession()

        waitUntil { main.findViewById<View>(R.id.txtPhoneSensorError).visibility == View.VISIBLE }
        assertEquals("⚠ Phone sensors failed to start", text(R.id.txtPhoneSensorError))
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
    }
}
