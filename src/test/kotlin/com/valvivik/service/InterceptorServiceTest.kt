/*
 * Feeds InterceptorService the intents that MainActivity would send, calling onStartCommand
 * directly, and checks what the server received over TCP. The checks cover a connect that says
 * hello without opening a session, a reconnect after the server restarts, and a session that
 * forwards device stub frames and also stores them unsynced in the database until stop. AppHost is
 * reset and signed in before each test, so the access token exists before any command is sent.
 */
package com.valvivik.service

import android.content.Intent
import com.valvivik.AppHost
import com.valvivik.AppHost.waitUntil
import com.valvivik.network.TcpForwarder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubdevice.RaceBoxDeviceStub

@RunWith(RobolectricTestRunner::class)
class InterceptorServiceTest {
    @Before
    fun setUp() {
        AppHost.reset()
        AppHost.signIn()
    }

    /** The intent MainActivity sends for an action. */
    private fun command(action: String, bleAddress: String? = null) =
        Intent(AppHost.app, InterceptorService::class.java).setAction(action)
            .putExtra("tcp_host", "telemetry.example")
            .putExtra("tcp_port", 5555)
            .putExtra("rider_name", "Ana")
            .apply { bleAddress?.let { putExtra("ble_address", it) } }

    /**
     * Parses every TCP message the server logged as JSON and keeps only those whose type field
     * matches.
     */
    private fun messages(type: String) =
        AppHost.server.tcpMessages().map(::JSONObject).filter { it.optString("type") == type }

    @Test
    fun connectOpensTheLinkWithTheRidersTokenAndNoSession() {
        val svc = AppHost.service()
        // The start id is 1 here and 2 for the later stop, so each command counts as a separate
        // start request.
        svc.onStartCommand(command(InterceptorService.ACTION_CONNECT), 0, 1)
        waitUntil { svc.tcpForwarder.clientId.value != null }

        val hello = messages("hello").single()
        assertEquals("Ana", hello.getString("rider"))
        // The hello carries the protocol version and the access token held by the app's auth
        // manager.
        assertEquals(3, hello.getInt("version"))
        assertEquals(AppHost.app.authManager.getAccessToken(), hello.getString("token"))
        assertFalse(svc.isRunning.value)
        assertTrue(messages("session_start").isEmpty())
    }

    @Test
    fun linkClosedByTheServerWithNoSessionIsConnectedAgain() {
        val svc = AppHost.service()
        svc.onStartCommand(command(InterceptorService.ACTION_CONNECT), 0, 1)
        waitUntil { svc.tcpForwarder.clientId.value != null }
        // The first client id is kept so that the reconnect can be detected as a new, different
        // id.
        val first = svc.tcpForwarder.clientId.value

        // Restarting the server drops the link. With no session running, the service must
        // reconnect by itself and send a second hello.
        AppHost.server.stop()
        AppHost.server.start()
        waitUntil { svc.tcpForwarder.clientId.value.let { it != null && it != first } }
        assertEquals(2, messages("hello").size)
        assertEquals(TcpForwarder.State.CONNECTED, svc.tcpForwarder.state.value)
    }

    @Test
    fun sessionForwardsAndStoresTheRaceBoxPacketsUntilStop() {
        val device = RaceBoxDeviceStub.install(AppHost.app)
        val svc = AppHost.service()
        // START with a device address connects to the device, opens the TCP link and starts a
        // session, and the wait below requires all three.
        svc.onStartCommand(command(InterceptorService.ACTION_START, device.address), 0, 1)
        waitUntil { svc.isConnected.value && svc.tcpForwarder.state.value == TcpForwarder.State.CONNECTED && messages("session_start").isNotEmpty() }
        val uuid = svc.tcpForwarder.currentSessionUuid!!
        assertEquals(uuid, messages("session_start").single().getString("session_uuid"))

        device.sendFrames(30)
        waitUntil { AppHost.server.records(uuid).size == 30 }
        val first = JSONObject(AppHost.server.records(uuid).values.first())
        // Records are keyed by iT, and the first record's iT is the first value of the first
        // frame.
        assertEquals(device.values(0)[0].toLong(), first.getLong("iT"))
        val dao = AppHost.app.database.pendingTelemetryDao()
        waitUntil { runBlocking { dao.getUnsyncedForSession(uuid) }.size == 30 }
        // The rows stored locally hold exactly the iT values that the server received.
        assertEquals(AppHost.server.records(uuid).keys, runBlocking { dao.getUnsyncedForSession(uuid) }.map { it.iTow }.toSet())

        svc.onStartCommand(command(InterceptorService.ACTION_STOP), 0, 2)
        waitUntil { messages("session_stop").isNotEmpty() }
        assertFalse(svc.isRunning.value)
        // Frames sent after stop must not be forwarded. The short sleep gives any stray forwarding
        // time to show up before the count is checked.
        device.sendFrames(5)
        Thread.sleep(200)
        assertEquals(30, AppHost.server.records(uuid).size)
    }
}
