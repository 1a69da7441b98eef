/*
 * Covers local storage of session records and their upload by GapFillSyncWorker. startAsNewProcess
 * empties the database, store enqueues records through localStorageManager and waits until they
 * can be read back, and runWorker runs a one-off worker with the force flag and returns its state
 * once it has finished or gone back to waiting for a retry. The tests check a session stored while
 * the link was down and then uploaded on a retry tap, permanent and transient rejections, network
 * and status errors, and the record threshold and low-battery pause.
 */
package com.valvivik.sync

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.valvivik.AppHost
import com.valvivik.AppHost.waitUntil
import com.valvivik.R
import com.valvivik.db.PendingTelemetry
import com.valvivik.ui.MainActivity
import com.valvivik.ui.SyncStatusView
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubdevice.RaceBoxDeviceStub

/** What a new process gives the app on a device and Robolectric's shared statics do not: an empty pending_telemetry table. */
internal fun startAsNewProcess() {
    // Runs on the IO dispatcher because Room refuses clearAllTables on the main thread.
    runBlocking(Dispatchers.IO) { AppHost.app.database.clearAllTables() }
}

/** Records of a session are kept in racebox_local.db and uploaded by GapFillSyncWorker. */
@RunWith(RobolectricTestRunner::class)
class GapFillSyncTest {
    /**
     * Getters, so that each use reads the database of the app as it is after reset.
     */
    private val app get() = AppHost.app
    private val dao get() = app.database.pendingTelemetryDao()

    /** Rows not marked synced (poisoned ones included), by iT. */
    private fun rows() = runBlocking { dao.getUnsynced(1000) }.sortedBy { it.iTow }

    @Before
    fun setUp() {
        AppHost.reset()
        startAsNewProcess()
    }

    /** Records as the forwarder hands them over, iT from 1 to n, in one new session. */
    private fun store(n: Int): String {
        val uuid = UUID.randomUUID().toString()
        // Enqueueing may finish asynchronously, so the helper waits until every row can be read
        // back.
        for (iT in 1L..n) app.localStorageManager.enqueue(uuid, iT, """{"iT":$iT,"la":48.1}""")
        waitUntil { rows().size == n }
        return uuid
    }

    /** Runs the worker through WorkManager, with the app's input, to its end or its retry. */
    private fun runWorker(force: Boolean): WorkInfo {
        val request = OneTimeWorkRequestBuilder<GapFillSyncWorker>().setInputData(workDataOf("force" to force)).build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        var info: WorkInfo? = null
        waitUntil {
            info = workManager.getWorkInfoById(request.id).get()
            // && binds tighter than ||: the run is done when it has finished, or when it has made
            // at least one attempt and is back in ENQUEUED, which is how a retry shows.
            info!!.state.isFinished || info!!.runAttemptCount > 0 && info!!.state == WorkInfo.State.ENQUEUED
        }
        return info!!
    }

    @Test
    fun sessionStreamedWithTheLinkDownIsStoredAndTheRetryTapUploadsIt() {
        AppHost.signIn()
        AppHost.grantPermissions()
        val device = RaceBoxDeviceStub.install(app)
        // Saves the stub device's address as the last one used, so the start button connects to
        // that device.
        app.getSharedPreferences("racebox_interceptor_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_ble_address", device.address).commit()
        // The server is down for the whole session, and finally restarts it even if a wait fails.
        AppHost.server.stop()
        val service = AppHost.service()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val startStop = main.findViewById<View>(R.id.btnStartStop)
        val uuid: String
        try {
            AppHost.deliverStartCommands()
            startStop.performClick()
            AppHost.deliverStartCommands()
            // With no server the session starts after the service's connect timeout.
            waitUntil(20_000) { service.tcpForwarder.sessionActive.value }
            uuid = service.tcpForwarder.currentSessionUuid!!
            // sendFrames returns how many frames it sent, and all 8 must go out.
            assertEquals(8, device.sendFrames(8))
            waitUntil { rows().size == 8 }
            startStop.performClick()
            AppHost.deliverStartCommands()
        } finally {
            AppHost.server.start()
        }

        val stored = rows()
        assertEquals(setOf(uuid), stored.map { it.sessionUuid }.toSet())
        // Rows keep the device's order, and each iTow is the first value of its frame.
        assertEquals((0 until 8).map { device.values(it)[0].toLong() }, stored.map { it.iTow })
        assertTrue(stored.all { JSONObject(it.dataJson).getLong("iT") == it.iTow })

        // Nothing sets FAILED from the manager: the badge is put in it, as the worker's failure would.
        // Eight records are below the worker's threshold, so only the forced run uploads them.
        val badge = main.findViewById<SyncStatusView>(R.id.syncStatusView)
        // The failed state is set directly on the badge so that its click path runs, and that
        // click triggers the forced run.
        badge.setState(SyncStatus(SyncState.FAILED, 1, 8, 0L, null, null))
        badge.performClick()
        waitUntil { AppHost.server.records(uuid).size == 8 && rows().isEmpty() }
        assertEquals(stored.map { it.iTow }, AppHost.server.records(uuid).keys.toList())
        assertTrue(AppHost.server.log().any { it.startsWith("gap-fill $uuid: 8 received, 8 accepted") })
    }

    @Test
    fun rejectionsArePoisonedAtOnceWhenPermanentAndAfterFiveAttemptsOtherwise() {
        val uuid = store(12)
        // iT 5 is rejected as permanent and iT 7 as not permanent. The other ten records meet the
        // threshold, so an unforced run uploads them.
        AppHost.server.markRejected(true, 5)
        AppHost.server.markRejected(false, 7)

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(force = false).state)
        assertEquals((1L..12).toSet() - setOf(5L, 7L), AppHost.server.records(uuid).keys)
        // The two refused rows stay, poisoned, out of the next batch.
        val left = rows()
        // Row 5 is poisoned with no attempt counted. Row 7 is poisoned once its attempt count
        // reaches 5.
        assertEquals(listOf(5L to 0, 7L to 5), left.map { it.iTow to it.attemptCount })
        assertTrue(left.all { it.isPoisoned == 1 })
        assertEquals(0, runBlocking { dao.getUnsyncedNonPoisonedCount() })
    }

    @Test
    fun networkErrorCountsAnAttemptPoisonsTheFifthAndRetries() {
        runBlocking {
            // The second row starts at 4 attempts, so one more failure brings it to 5 and poisons
            // it.
            dao.insert(PendingTelemetry.fromJson("s1", 1, """{"iT":1}"""))
            dao.insert(PendingTelemetry.fromJson("s1", 2, """{"iT":2}""").copy(attemptCount = 4))
        }
        AppHost.server.stop()
        val info = try { runWorker(force = true) } finally { AppHost.server.start() }

        // ENQUEUED is the retry state. Each row gains one attempt and only the row at 5 is
        // poisoned.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(listOf(Triple(1L, 1, 0), Triple(2L, 5, 1)), rows().map { Triple(it.iTow, it.attemptCount, it.isPoisoned) })
        assertTrue(AppHost.server.records("s1").isEmpty())
    }

    @Test
    fun replyWithStatusErrorKeepsTheRecordsCountsAnAttemptAndRetries() {
        val uuid = store(3)
        // The server answers with an error status instead of being unreachable, and the records
        // still stay local with one attempt each.
        AppHost.server.setGapFillFailing(true)

        assertEquals(WorkInfo.State.ENQUEUED, runWorker(force = true).state)
        assertEquals(listOf(1L to 1, 2L to 1, 3L to 1), rows().map { it.iTow to it.attemptCount })
        assertTrue(AppHost.server.records(uuid).isEmpty())
    }

    @Test
    fun unforcedRunWaitsForTenRecordsAndNoRunSyncsOnLowBattery() {
        // Nine records are one short of the threshold, so an unforced run succeeds without
        // contacting the server.
        val uuid = store(9)
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(force = false).state)
        assertTrue(AppHost.server.log().none { it.startsWith("gap-fill") })

        // At 20% the battery monitor pauses sync, and even a forced run then sends nothing.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100))
        waitUntil { app.batteryMonitor.state.value.shouldPauseSync }
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(force = true).state)
        assertTrue(AppHost.server.log().none { it.startsWith("gap-fill") })

        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 25).putExtra("scale", 100))
        waitUntil { !app.batteryMonitor.state.value.shouldPauseSync }
        // The tenth record reaches the threshold once the battery is at 25% and no longer paused,
        // so an unforced run uploads all ten.
        app.localStorageManager.enqueue(uuid, 10, """{"iT":10}""")
        waitUntil { rows().size == 10 }
        runWorker(force = false)
        assertEquals((1L..10).toSet(), AppHost.server.records(uuid).keys)
    }
}
