package com.valvivik.imu

import android.content.Context
import android.os.BatteryManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.valvivik.AppHost
import com.valvivik.AppHost.waitUntil
import com.valvivik.R
import com.valvivik.ble.RaceBoxBleClient.ConnectionState
import com.valvivik.imu.ImuCalibrator.State
import com.valvivik.service.InterceptorService
import com.valvivik.ui.MainActivity
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubdevice.RaceBoxDeviceStub

/** IMU calibration from the Calibrate button, fed by the service's per-packet collector. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class ImuCalibrationTest {
    private lateinit var stub: RaceBoxDeviceStub
    private lateinit var svc: InterceptorService
    private lateinit var main: MainActivity

    @Before
    fun setUp() = AppHost.reset()

    /** Signs in and opens the main screen, bound to the service; with [device] the stand-in RaceBox is remembered. */
    private fun openMainScreen(device: Boolean = true) {
        AppHost.signIn()
        AppHost.grantPermissions()
        shadowOf(AppHost.app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        stub = RaceBoxDeviceStub.install(AppHost.app)
        if (device) AppHost.app.getSharedPreferences("racebox_interceptor_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_ble_address", stub.address).commit()
        svc = AppHost.service()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.deliverStartCommands()
        waitUntil { button(R.id.btnCalibrate).text.toString() == "Calibrate IMU" }
    }

    /** Taps Start Session; with [device] waits for the RaceBox to be READY. */
    private fun startSession(device: Boolean = true) {
        button(R.id.btnStartStop).performClick()
        AppHost.deliverStartCommands()
        waitUntil { svc.isRunning.value && (!device || svc.bleClient.connectionState.value == ConnectionState.READY) }
    }

    private fun button(id: Int) = main.findViewById<Button>(id)
    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun ekf9GyroBias() = doubleArrayOf(svc.ekf9.gyroBiasX, svc.ekf9.gyroBiasY, svc.ekf9.gyroBiasZ)

    /** Sends frames up to index [last] and waits until the collector has taken the last one. */
    private fun sendUpTo(last: Int) {
        stub.sendFrames(last + 1 - stub.nextIndex)
        val iTow = stub.values(last)[0].toLong()
        waitUntil(60_000) { svc.lastParsedData.value?.iTow == iTow }
    }

    @Test
    fun calibrateOnTheStandInRaceBoxCompletesAndTheHeightIsRefined() {
        openMainScreen()
        startSession()
        button(R.id.btnCalibrate).performClick()
        assertEquals(State.UPRIGHT_HOLD, svc.calibrator.state.value)

        // Rest and upright phases: 250 still frames finish the hold, the lean phase finishes the rest.
        waitUntil(60_000) { stub.sendFrames(5); svc.calibrator.state.value != State.UPRIGHT_HOLD }
        waitUntil { main.findViewById<View>(R.id.txtLeanInstruction).visibility == View.VISIBLE }
        assertEquals("Cancel Calibration", button(R.id.btnCalibrate).text.toString())
        waitUntil(60_000) { stub.sendFrames(5); svc.calibrator.state.value != State.LEAN_DETECTING }
        assertEquals(State.DONE, svc.calibrator.state.value)
        waitUntil { main.findViewById<View>(R.id.layoutCalibrationComplete).visibility == View.VISIBLE }
        assertEquals("Yaw offset: 0.3°", text(R.id.txtYawResult))
        assertEquals("Calibration complete! Yaw: 0.3°", text(R.id.txtCalibrationStatus))
        assertEquals(View.GONE, button(R.id.btnCalibrate).visibility)

        // The biases reached the filters and were saved.
        assertArrayEquals(svc.calibrator.gyroBias, ekf9GyroBias(), 0.0)
        val saved = ImuCalibrator(AppHost.app)
        assertTrue(saved.loadCalibration())
        assertArrayEquals(svc.calibrator.gyroBias, saved.gyroBias, 1e-12)

        button(R.id.btnRefineHeight).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editHeightInput).setText("1.10")
        dialog.findViewById<Button>(R.id.btnHeightSubmit).performClick()
        waitUntil { text(R.id.txtCurrentHeight) == "Mounting height: 1.10m" }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.txtCurrentHeight).visibility)
        assertEquals(1.1, svc.leverArmCompensator.height, 0.0)

        // Riding on, the levelled frames teach the forward axis and the yaw status says so.
        waitUntil(60_000) { stub.sendFrames(10); text(R.id.txtForwardAxisStatus) == "Yaw: OK" }
        AppHost.screenshot(main, "imu-calibration-done")

        button(R.id.btnCalibrationDone).performClick()
        assertEquals("Recalibrate IMU", button(R.id.btnCalibrate).text.toString())
    }

    @Test
    fun motionDuringTheHoldKeepsItFromCompletingAndTheButtonCancels() {
        openMainScreen()
        startSession()
        sendUpTo(400)
        button(R.id.btnCalibrate).performClick()
        // The lean phase, 230 still riding frames, then the turn: no 250 still frames in a row.
        sendUpTo(974)
        waitUntil { text(R.id.txtCalibrationStatus) == "Motion detected — hold still" }
        assertEquals(State.UPRIGHT_HOLD, svc.calibrator.state.value)
        assertEquals(0, svc.calibrator.progress.value)
        assertFalse(svc.calibrator.hasCalibration)
        assertArrayEquals(DoubleArray(3), ekf9GyroBias(), 0.0)

        button(R.id.btnCalibrate).performClick()
        waitUntil { text(R.id.txtCalibrationStatus) == "Calibration cancelled" }
        assertEquals(State.IDLE, svc.calibrator.state.value)
        assertEquals("Calibrate IMU", button(R.id.btnCalibrate).text.toString())
        assertFalse(ImuCalibrator(AppHost.app).loadCalibration())
    }

    @Test
    fun calibrateIsRefusedWithoutASessionOrAReadyRaceBox() {
        openMainScreen(device = false)
        button(R.id.btnCalibrate).performClick()
        assertEquals("Start the interceptor first", ShadowToast.getTextOfLatestToast())
        startSession(device = false)
        button(R.id.btnCalibrate).performClick()
        assertEquals("Connect to RaceBox device first (BLE not ready)", ShadowToast.getTextOfLatestToast())
        assertEquals(State.IDLE, svc.calibrator.state.value)
    }

    @Test
    fun aHoldOffOneGravityFailsAndCanBeStartedAgain() {
        val cal = ImuCalibrator(AppHost.app)
        cal.startCalibration()
        // A gyro magnitude of exactly 5 deg/s still counts as still.
        repeat(ImuCalibrator.REQUIRED_SAMPLES) { cal.addSample(0.0, 0.0, 0.3, 3.0, 4.0, 0.0) }
        assertEquals(State.FAILED, cal.state.value)
        assertEquals("Failed: gravity magnitude 0.30g (expected ~1.0g)", cal.statusMessage.value)
        assertFalse(cal.hasCalibration)
        cal.startCalibration()
        assertEquals(State.UPRIGHT_HOLD, cal.state.value)
    }

    @Test
    fun aSavedCalibrationAndItsClampedHeightAreLoadedWhenTheServiceStarts() {
        val cal = ImuCalibrator(AppHost.app)
        // Without a calibration a height is kept in memory only.
        cal.mountingHeight = 1.2
        assertFalse(ImuCalibrator(AppHost.app).loadCalibration())
        cal.startCalibration()
        repeat(ImuCalibrator.REQUIRED_SAMPLES) { cal.addSample(0.02, 0.0, 1.0, 0.5, -0.3, 0.1) }
        repeat(40) { cal.addLeanSample(0.5, 0.05) }
        assertEquals(State.DONE, cal.state.value)
        // Out of range is clamped to 1.5 m, and saved now that a calibration exists.
        cal.mountingHeight = 2.0
        assertEquals(1.5, cal.mountingHeight, 0.0)

        svc = AppHost.service()
        assertTrue(svc.calibrator.hasCalibration)
        assertEquals(1.5, svc.calibrator.mountingHeight, 0.0)
        assertEquals(1.5, svc.leverArmCompensator.height, 0.0)
        assertArrayEquals(cal.gyroBias, ekf9GyroBias(), 1e-12)
        assertArrayEquals(cal.accelBias, doubleArrayOf(svc.ekf15.accelBiasX, svc.ekf15.accelBiasY, svc.ekf15.accelBiasZ), 1e-12)
        assertEquals(cal.mountingDetector.yawOffset, svc.calibrator.mountingDetector.yawOffset, 1e-12)
    }

    @Test
    fun theFilterLearnsAnAccelBiasWithItsSign() {
        // At rest a reading of 1.02 g on z is a bias of +0.02 g, 0.196 m/s²
        val ekf = ExtendedKalmanFilter15()
        ekf.initOrientationFromAccel(0.0, 0.0, 1.02)
        repeat(2000) {
            ekf.predict(0.0, 0.0, 0.0, 0.0, 0.0, 1.02, 0.04)
            ekf.updateAccel(0.0, 0.0, 1.02)
            ekf.applyZupt(0.0, 0.0, 0.0)
        }
        assertEquals(0.196, ekf.accelBiasZ, 0.05)
    }

    @Test
    fun theMountingRotationTakesTheFoundForwardAxisOntoX() {
        val level = listOf(doubleArrayOf(0.0, 0.0, 1.0))
        // Accelerating along the sensor's +Y: the unit is mounted sideways
        val sideways = MountingOrientationDetector().apply { computeTiltRotation(level) }
        sideways.setForwardAxisAngle(PI / 2)
        assertArrayEquals(doubleArrayOf(1.0, 0.0, 0.0), sideways.rotateSensor(doubleArrayOf(0.0, 1.0, 0.0)), 1e-9)

        // Leaning left and right about an axis 0.3 rad off the sensor's X
        val turned = MountingOrientationDetector().apply { computeTiltRotation(level) }
        repeat(40) {
            val rate = if (it % 2 == 0) 0.5 else -0.5
            turned.addRockingYawSample(rate * cos(0.3), rate * sin(0.3), 0.0)
        }
        assertTrue(turned.finalizeRockingYawOffset())
        assertEquals(0.3, turned.yawOffset, 1e-9)
        assertArrayEquals(doubleArrayOf(1.0, 0.0, 0.0), turned.rotateSensor(doubleArrayOf(cos(0.3), sin(0.3), 0.0)), 1e-9)
    }

    @Test
    fun aTurnWhileTheHeadingIsNotFollowedGivesNoMountingOffset() {
        val md = MountingOrientationDetector().apply { computeTiltRotation(listOf(doubleArrayOf(0.0, 0.0, 1.0))) }
        // Mounted straight: X reads the GPS acceleration. As the service does, the gyro yaw rate
        // (0 here) comes before the speed and the GPS heading rate after the heading.
        var speed = 10.0
        fun sample(v: Double, heading: Double, gpsTurnDegS: Double = 0.0) {
            md.addRidingSampleWithHeading((v - speed) / 0.04 / 9.81, 0.0, 1.0, 0.0, v, heading, gpsTurnDegS, 0.04)
            speed = v
        }
        repeat(10) { sample(10 + 2 * sin(0.3 * it), 0.0) }
        // Slower than 20 km/h through a quarter turn, then a quarter turn at speed
        sample(3.0, 0.0)
        repeat(10) { sample(10 + 2 * sin(0.3 * it), PI / 2) }
        repeat(5) { sample(10.0, PI / 2 + PI / 10 * (it + 1), 30.0) }
        var i = 0
        while (!md.isForwardAxisConverged && i < 100) sample(10 + 2 * sin(0.3 * i++), PI)
        assertTrue(md.isForwardAxisConverged)
        assertEquals(0.0, md.forwardAxisAngle, 1e-9)
    }
}
