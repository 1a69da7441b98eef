/*
 * Drives PhoneGpsManager through Robolectric's shadow LocationManager. It enables the GPS
 * provider, collects the manager's location flow and feeds it fixes of chosen accuracy. It then
 * reads the fix status and accuracy state flows, disables the provider, and cancels the collector
 * to check that the location listener is removed.
 */
package com.valvivik.sensor

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The fix quality the screen shows, from the GPS provider's fixes. */
@RunWith(RobolectricTestRunner::class)
class PhoneGpsManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Idles the main looper for one second before each fix, so every fix carries a later
     * elapsed-realtime stamp than the previous one.
     */
    private fun fix(accuracy: Float, speedAccuracy: Float? = null) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 38.72; longitude = -9.14; this.accuracy = accuracy
            speedAccuracy?.let { speedAccuracyMetersPerSecond = it }
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Delivers the location callback queued on the main looper, so the state flows are updated
        // before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fixIs3DUnder20MetresAndLostWithTheProvider() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val gps = PhoneGpsManager(app)
        val samples = mutableListOf<GpsSample>()
        // With the Unconfined dispatcher the collector runs in place until it first suspends, so
        // the flow is already collecting when launch returns and the first fix is not missed.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { gps.locationFlow().toList(samples) }

        // The 3D boundary is strict: 19.9 m gives FIX_3D, while exactly 20 m drops to FIX_2D.
        fix(19.9f, speedAccuracy = 0.5f)
        assertEquals(GpsFixStatus.FIX_3D, gps.gpsFixStatus.value)
        fix(20f)
        assertEquals(GpsFixStatus.FIX_2D, gps.gpsFixStatus.value)
        assertEquals(20f, gps.gpsAccuracy.value)
        // Speed accuracy is passed through per sample, and it is null for a fix that carries none.
        assertEquals(listOf(0.5f, null), samples.map { it.speedAccuracy })

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // The provider-disabled callback is also posted to the main looper, so it must be idled
        // before NO_FIX and the cleared accuracy can be seen.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(GpsFixStatus.NO_FIX, gps.gpsFixStatus.value)
        assertNull(gps.gpsAccuracy.value)

        // Cancelling the only collector must unregister the GPS listener.
        job.cancel()
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty())
    }
}
