/*
 * Robolectric tests of the main screen on a 400 by 1400 dp screen, using AppHost's fake server and
 * the running service. setUp signs in and creates the riders Ana and Bruno on the server. open
 * grants permissions, starts the service, builds MainActivity through the stored controller and
 * delivers start commands. It then waits until the rider spinner lists both riders and the
 * forwarder has a client id, so each test begins with the list loaded and the forwarder linked.
 * The tests then act through views, dialogs or server settings. They check the forwarder, the
 * rider repository, preferences, the server's records and the server's log.
 */
package com.valvivik.ui

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Spinner
import com.valvivik.AppHost
import com.valvivik.AppHost.waitUntil
import com.valvivik.R
import com.valvivik.network.TcpForwarder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubdevice.RaceBoxDeviceStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        AppHost.reset()
        AppHost.signIn()
        val token = AppHost.app.authManager.getAccessToken()!!
        // Both riders are created on the server before any test opens the screen, so the spinner's
        // first load holds two names.
        runBlocking { listOf("Ana", "Bruno").forEach { AppHost.app.riderApi.createRider(token, it) } }
    }

    /** Opens the main screen as the app does, with the service running and linked. */
    private fun open(): MainActivity {
        AppHost.grantPermissions()
        val svc = AppHost.service()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        AppHost.deliverStartCommands()
        // Both conditions are needed: the rider list has loaded and the forwarder has been given a
        // client id.
        waitUntil { spinner().adapter?.count == 2 && svc.tcpForwarder.clientId.value != null }
        return activity
    }

    private fun spinner() = activity.findViewById<Spinner>(R.id.spinnerRider)

    private fun names() = (0 until spinner().adapter.count).map { spinner().adapter.getItem(it) }

    @Test
    fun riderListComesFromTheServerAndAChoiceGoesToTheForwarder() {
        open()
        assertEquals(listOf("Ana", "Bruno"), names())

        spinner().setSelection(1)
        // Index 1 is Bruno. The choice must reach the forwarder and be stored as the last selected
        // rider's id.
        waitUntil { AppHost.service().tcpForwarder.riderName == "Bruno" }
        assertEquals(activity.riders[1].id, AppHost.app.riderRepository.getLastSelectedId())
    }

    /**
     * Counts the server's rider list requests, one log line each.
     */
    private fun riderLists() = AppHost.server.log().count { it.startsWith("riders list") }

    @Test
    fun anotherDevicesNewRiderArrivesThroughRidersChanged() {
        open()
        // Leaving the app and coming back twice rebinds the service; the change still loads the list once
        repeat(2) { controller.pause().stop().start().resume() }
        // Sleeping and then a wait that succeeds at once let loads started by the rebinds finish,
        // so the baseline count includes them.
        Thread.sleep(500)
        waitUntil { true }
        val lists = riderLists()
        // The rider is created through the API rather than the screen, so the screen can learn of
        // it only from a change event.
        runBlocking { AppHost.app.riderApi.createRider(AppHost.app.authManager.getAccessToken()!!, "Dora") }
        waitUntil { names() == listOf("Ana", "Bruno", "Dora") }
        Thread.sleep(500)
        waitUntil { true }
        // Exactly one more list request is allowed. For example, a baseline of 4 must become 5; a
        // load repeated by each rebind would make it higher.
        assertEquals(lists + 1, riderLists())
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheRidersLoadAgain() {
        // A lifetime of -60 makes the token issued at sign-in already expired. The lifetime is
        // reset to 3600 so that the refreshed token is valid.
        AppHost.server.setAccessTokenLifetime(-60)
        AppHost.signIn()
        AppHost.server.setAccessTokenLifetime(3600)
        val expired = AppHost.app.authManager.getAccessToken()

        open()
        assertEquals(listOf("Ana", "Bruno"), names())
        // A different access token shows that a refresh took place before the riders loaded.
        assertNotEquals(expired, AppHost.app.authManager.getAccessToken())
    }

    @Test
    fun scanFindsTheRaceBoxATapConnectsItAndItsPacketsReachTheScreenAndServer() {
        // The BLE device stub is installed before the screen opens, so the scan can find it.
        val device = RaceBoxDeviceStub.install(AppHost.app)
        open()
        activity.findViewById<Button>(R.id.btnStartStop).performClick()
        AppHost.deliverStartCommands()
        val svc = AppHost.service()
        // Scanning is attempted only once a session UUID exists and the scan button is enabled.
        waitUntil { svc.tcpForwarder.currentSessionUuid != null && activity.findViewById<Button>(R.id.btnScan).isEnabled }

        activity.findViewById<Button>(R.id.btnScan).performClick()
        val list = activity.findViewById<ListView>(R.id.listDevices)
        waitUntil { list.adapter.count == 1 }
        shadowOf(list).performItemClick(0)
        waitUntil { activity.findViewById<TextView>(R.id.txtBleState).text == "BLE: READY" }
        val prefs = AppHost.app.getSharedPreferences("racebox_interceptor_prefs", Context.MODE_PRIVATE)
        // Connecting stores the device's address under last_ble_address.
        assertEquals(device.address, prefs.getString("last_ble_address", null))

        device.sendFrames(25)
        val uuid = svc.tcpForwarder.currentSessionUuid!!
        // All 25 frames must arrive as records for this session on the server, and the screen's
        // packet count must reach 25.
        waitUntil { AppHost.server.records(uuid).size == 25 }
        waitUntil { activity.findViewById<TextView>(R.id.txtPacketCount).text == "BLE Packets: 25" }
        assertTrue(activity.findViewById<TextView>(R.id.txtGpsData).text.startsWith("Time: "))
        AppHost.screenshot(activity, "racebox-session")
    }

    @Test
    fun aRefusedRefreshSignsOutToTheLoginScreen() {
        // The access token is already expired and the refresh token is revoked, so the refresh is
        // refused and the app must sign out.
        AppHost.server.setAccessTokenLifetime(-60)
        AppHost.signIn()
        AppHost.server.setAccessTokenLifetime(3600)
        AppHost.server.revokeRefreshToken(AppHost.app.authManager.getRefreshToken()!!)
        AppHost.grantPermissions()
        AppHost.service()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        AppHost.deliverStartCommands()

        waitUntil { shadowOf(AppHost.app).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertFalse(AppHost.app.authManager.isLoggedIn())
    }

    /**
     * Opens the add dialog, types the name, clicks confirm and returns the confirm button.
     */
    private fun quickAdd(name: String): Button {
        activity.findViewById<Button>(R.id.btnAddRider).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editNewRiderName).setText(name)
        return dialog.findViewById<Button>(R.id.btnConfirmAdd).also { it.performClick() }
    }

    @Test
    fun quickAddCreatesAndSelectsTheRiderAndRefusesABlankName() {
        open()
        quickAdd("  ")
        assertEquals("Enter a rider name", ShadowToast.getTextOfLatestToast())
        // The blank name only shows a toast; the server still holds the two riders from setUp.
        assertEquals(2, AppHost.server.riders(AppHost.EMAIL).size)

        quickAdd("Carla")
        // The new rider is added to the list and selected, and its name reaches the forwarder.
        waitUntil { names().size == 3 && spinner().selectedItem == "Carla" }
        assertEquals("Carla", AppHost.service().tcpForwarder.riderName)
        assertEquals(3, AppHost.server.riders(AppHost.EMAIL).size)
    }

    @Test
    fun logoutClearsTheTokensAndOpensTheLoginScreen() {
        open()
        activity.findViewById<Button>(R.id.btnLogout).performClick()
        var next: Intent? = null
        waitUntil { shadowOf(AppHost.app).nextStartedActivity?.also { next = it } != null }

        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        assertFalse(AppHost.app.authManager.isLoggedIn())
        // Logging out also leaves the forwarder disconnected.
        assertEquals(TcpForwarder.State.DISCONNECTED, AppHost.service().tcpForwarder.state.value)
    }

    @Test
    fun heightDialogRefusesHeightsOutOfRangeAndAppliesAValidOne() {
        open()
        // submit reopens the dialog each time and works on the latest one shown.
        fun submit(text: String) {
            activity.showHeightRefinementDialog()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.editHeightInput).setText(text)
            dialog.findViewById<Button>(R.id.btnHeightSubmit).performClick()
        }
        // A height of 0.2 is below the 0.3 m minimum, so only the range toast is expected.
        submit("0.2")
        assertEquals("Height must be between 0.3m and 1.5m", ShadowToast.getTextOfLatestToast())
        submit("1.0")
        // A valid height reaches both the calibrator and the lever-arm compensator exactly, with a
        // delta of 0.0.
        assertEquals(1.0, AppHost.service().calibrator.mountingHeight, 0.0)
        assertEquals(1.0, AppHost.service().leverArmCompensator.height, 0.0)
    }
}
