package com.valvivik.ble

import android.os.Looper
import com.valvivik.ble.RaceBoxBleClient.ConnectionState
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubdevice.RaceBoxDeviceStub

/** The client against the stand-in RaceBox device of stubs/java/stubdevice. */
@RunWith(RobolectricTestRunner::class)
class RaceBoxBleClientTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var stub: RaceBoxDeviceStub
    private lateinit var client: RaceBoxBleClient
    private val received = mutableListOf<RaceBoxData>()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        stub = RaceBoxDeviceStub.install(app)
        client = RaceBoxBleClient(app, scope)
    }

    @After
    fun tearDown() {
        client.disconnect()
        scope.cancel()
    }

    // Robolectric's main looper is paused: posted work (the link coming up, collectors) runs here.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connectAndCollect() {
        client.connect(RaceBoxDeviceStub.ADDRESS)
        scope.launch { client.dataFlow.collect { received += it } }
        idle()
        assertEquals(ConnectionState.READY, client.connectionState.value)
    }

    @Test
    fun connectReachesReady() {
        client.connect(stub.device)
        assertEquals(ConnectionState.CONNECTING, client.connectionState.value)
        idle()
        assertEquals(ConnectionState.READY, client.connectionState.value)
        assertEquals(RaceBoxDeviceStub.ADDRESS, client.connectedDevice?.address)
        client.disconnect()
        assertEquals(ConnectionState.DISCONNECTED, client.connectionState.value)
        assertEquals(null, client.connectedDevice)
    }

    @Test
    fun framesArriveAsRaceBoxData() {
        connectAndCollect()
        val frames = stub.sendAll()
        idle()
        assertEquals(stub.framesPerLoop(), frames)
        assertEquals(frames, received.size)
        assertEquals(frames.toLong(), client.packetCountFlow.value)

        // The first frame carries the sample's first line.
        val lines = File(RaceBoxDeviceStub.DEFAULT_SAMPLE).readLines()
        val first = lines[0].split(",").zip(lines[1].split(",")).toMap()
        val data = received[0]
        assertEquals(first.getValue("itow_ms").toLong(), data.iTow)
        assertEquals(first.getValue("lat_deg").toDouble(), data.latitude, 1e-7)
        assertEquals(first.getValue("lon_deg").toDouble(), data.longitude, 1e-7)
        assertEquals(first.getValue("accel_z_g").toDouble(), data.gForceZ, 1e-3)
        assertEquals(first.getValue("fix_type").toInt(), data.fixType)
        assertEquals(first.getValue("satellites").toInt(), data.numSatellites)

        // Every frame follows at 40 ms, and gyro and speed come back as encoded.
        received.zipWithNext().forEach { (a, b) -> assertEquals(40L, b.iTow - a.iTow) }
        for (i in received.indices step 97) {
            val v = stub.values(i)
            assertEquals(v[9], received[i].rotRateX, 0.01)
            assertEquals(v[10], received[i].rotRateY, 0.01)
            assertEquals(v[11], received[i].rotRateZ, 0.01)
            assertEquals(v[4] / 3.6, received[i].speedMmS / 1000.0, 0.001)
        }
    }

    @Test
    fun frameWithBadChecksumIsDropped() {
        connectAndCollect()
        stub.sendNextFrame()
        stub.sendCorruptFrame()
        stub.sendNextFrame()
        idle()
        assertEquals(2L, client.packetCountFlow.value)
        assertEquals(80L, received[1].iTow - received[0].iTow)
    }

    @Test
    fun gyroXAndYAreNegatedAndZIsKept() {
        // 1, 2 and 3 deg/s on the device's X, Y and Z (offsets 80, 82, 84)
        val frame = stub.frame(0)
        ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).putShort(80, 100).putShort(82, 200).putShort(84, 300)
        val data = RaceBoxProtocol.INSTANCE.parsePacket(frame)!!
        assertEquals(listOf(-1.0, -2.0, 3.0), listOf(data.rotRateX, data.rotRateY, data.rotRateZ))
    }
}
