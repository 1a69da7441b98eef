/*
 * Robolectric tests of the main screen's sync status text and of the sync settings screen that a
 * long press on it opens. Each test resets AppHost, calls startAsNewProcess, signs in and grants
 * permissions. mainScreen then starts the service, builds MainActivity and delivers the service
 * start commands. periodicSync reads both the state and the required network type of the periodic
 * work. A change to the Wi-Fi-only switch therefore shows up as a reschedule.
 */
package com.valvivik.sync

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.preference.SwitchPreferenceCompat
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.valvivik.AppHost
import com.valvivik.AppHost.waitUntil
import com.valvivik.R
import com.valvivik.ui.MainActivity
import com.valvivik.ui.SyncSettingsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The sync badge on the main screen and the sync settings it opens. */
@RunWith(RobolectricTestRunner::class)
class SyncBadgeTest {
    private val app get() = AppHost.app

    @Before
    fun setUp() {
        AppHost.reset()
        startAsNewProcess()
        AppHost.signIn()
        AppHost.grantPermissions()
    }

    private fun mainScreen(): MainActivity {
        // The service is started before the activity is built. Start commands the activity sends
        // during setup are only handed over by deliverStartCommands, so that call must come after
        // setup.
        AppHost.service()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { AppHost.deliverStartCommands() }
    }

    /** The state and network type of the one periodic gap-fill job. */
    private fun periodicSync(): Pair<WorkInfo.State, NetworkType> {
        // single() fails the test unless exactly one work entry exists under this unique name, so
        // a reschedule that added a second entry instead of replacing the first would be caught.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncScheduler.WORK_NAME_PERIODIC).get().single()
        // The network constraint is read from the WorkSpec stored in WorkManager's database. The
        // read runs on the IO dispatcher, off the test's main thread.
        val spec = runBlocking(Dispatchers.IO) {
            WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(periodic.id.toString())!!
        }
        return periodic.state to spec.constraints.requiredNetworkType
    }

    @Test
    fun badgeShowsSyncedUploadingAndPausedFromTheStatusManager() {
        val main = mainScreen()
        val text = main.findViewById<TextView>(R.id.txtSyncStatus)
        waitUntil { text.text == "Synced" }

        // Each click sends a command to the service, which is why deliverStartCommands follows it.
        main.findViewById<View>(R.id.btnStartStop).performClick()
        AppHost.deliverStartCommands()
        waitUntil { text.text == "Streaming..." }

        main.findViewById<View>(R.id.btnStartStop).performClick()
        AppHost.deliverStartCommands()
        // With streaming stopped and one record queued, the low battery reading below is what
        // moves the badge to paused.
        app.localStorageManager.enqueue("s1", 1, """{"iT":1}""")
        // A level of 15 on a scale of 100 gives the 15% in the expected text. A sticky broadcast
        // is also seen by receivers that register later.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 15).putExtra("scale", 100))
        waitUntil { text.text == "Sync paused to save battery (15%)" }
        // This checks the status manager's own state, not only the text it drives.
        assertEquals(SyncState.PAUSED, app.syncStatusManager!!.status.value.state)
    }

    @Test
    fun longPressOpensSyncSettingsWhoseWifiOnlySwitchIsStoredAndReschedules() {
        val main = mainScreen()
        // Opening the main screen scheduled it with the stored setting, Wi-Fi only being off.
        assertEquals(WorkInfo.State.ENQUEUED to NetworkType.CONNECTED, periodicSync())
        main.findViewById<View>(R.id.syncStatusView).performLongClick()
        // The fragment is added asynchronously, so the test waits for it before looking it up.
        waitUntil { main.supportFragmentManager.fragments.any { it is SyncSettingsFragment } }
        val settings = main.supportFragmentManager.fragments.filterIsInstance<SyncSettingsFragment>().single()

        val switch = settings.findPreference<SwitchPreferenceCompat>("wifi_only_sync")!!
        // The row is found by its title among the list's current child views and clicked, as a
        // user tap would, rather than by setting the preference directly.
        val row = (0 until settings.listView.childCount).map { settings.listView.getChildAt(it) }
            .single { it.findViewById<TextView>(android.R.id.title)?.text == "Wi-Fi only" }
        row.performClick()

        assertTrue(switch.isChecked)
        assertTrue(app.syncPreferences.wifiOnlyEnabled.value)
        // A new SyncPreferences reads the value back, which shows it was stored and not only held
        // in memory.
        assertTrue(SyncPreferences(app).wifiOnlyEnabled.value)
        assertEquals(WorkInfo.State.ENQUEUED to NetworkType.UNMETERED, periodicSync())

        // It is added over the main content, which must not show through it.
        assertEquals(255, settings.requireView().background?.alpha)
    }
}
