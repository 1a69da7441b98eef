/*
 * Creates the app's shared objects once at startup and exposes them as properties for other code.
 * onCreate fills the lateinit fields in a fixed order: the auth manager, the database and local
 * storage, the battery and network monitors, the sync preferences, the rider and auth APIs, and
 * then the notification channel. clearAuth uses authManager and riderRepository, so it must only
 * run after onCreate.
 */
package com.valvivik

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.SharedPreferences
import android.util.Log
import com.valvivik.auth.AuthApi
import com.valvivik.auth.AuthManager
import com.valvivik.db.AppDatabase
import com.valvivik.db.LocalStorageManager
import com.valvivik.db.SessionUuidManager
import com.valvivik.rider.RiderApi
import com.valvivik.rider.RiderRepository
import com.valvivik.sync.BatteryMonitor
import com.valvivik.sync.NetworkMonitor
import com.valvivik.sync.SyncCoordinator
import com.valvivik.sync.SyncPreferences
import com.valvivik.sync.SyncStatusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/**
 * Application class for RaceBox Interceptor.
 * Initializes shared components and the AuthManager.
 */
class ValviVikApp : Application() {

    /**
     * createNotificationChannel registers the channel under CHANNEL_ID, and notifications posted
     * to that id use the channel's settings.
     */
    companion object {
        const val CHANNEL_ID = "racebox_interceptor_channel"
        const val CHANNEL_NAME = "RaceBox Interceptor"
        
        private const val PREFS_NAME = "racebox_interceptor_prefs"
    }

    lateinit var authManager: AuthManager
        private set
    
    lateinit var riderApi: RiderApi
        private set
    
    lateinit var riderRepository: RiderRepository
        private set
    
    lateinit var database: AppDatabase
        private set
    
    lateinit var localStorageManager: LocalStorageManager
        private set
    
    lateinit var batteryMonitor: BatteryMonitor
        private set
    
    lateinit var networkMonitor: NetworkMonitor
        private set
    
    lateinit var syncPreferences: SyncPreferences
        private set

    /**
     * Unlike the fields above, these two start null and have public setters, and onCreate never
     * assigns them, so callers must null-check them.
     */
    var syncStatusManager: SyncStatusManager? = null

    var syncCoordinator: SyncCoordinator? = null

    /**
     * SupervisorJob stops one failed child from cancelling the rest of this scope, which is handed
     * to LocalStorageManager.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        
        // runBlocking makes onCreate wait until AuthManager is built on the IO dispatcher, so
        // authManager exists before initializeRiderComponents calls setAuthApi on it.
        authManager = runBlocking(Dispatchers.IO) { AuthManager(this@ValviVikApp) }
        
        database = AppDatabase.getInstance(this)
        localStorageManager = LocalStorageManager(database.pendingTelemetryDao(), appScope)
        Log.i("ValviVikApp", "Database and LocalStorageManager initialized")
        
        batteryMonitor = BatteryMonitor(this).apply { start() }
        networkMonitor = NetworkMonitor(this).apply { start() }
        syncPreferences = SyncPreferences(this)
        Log.i("ValviVikApp", "Sync monitors initialized (BatteryMonitor, NetworkMonitor, SyncPreferences)")
        
        initializeRiderComponents()
        
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "RaceBox data interception and forwarding"
            setShowBadge(false)
        }
        
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Initialize rider management components that require server configuration.
     * Called on startup.
     */
    fun initializeRiderComponents() {
        val prefs: SharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val userHost = prefs.getString("tcp_host", "") ?: ""
        val serverUrl = AuthApi.getEffectiveServerUrl(userHost)
        Log.i("ValviVikApp", "RiderApi server URL: $serverUrl (userHost: '$userHost')")
        // RiderApi and AuthApi get the same URL, and because this method is public and reassigns
        // both, calling it again after the host changes points both at the new server.
        riderApi = RiderApi(serverUrl)
        riderRepository = RiderRepository(this, riderApi)
        authManager.setAuthApi(AuthApi(serverUrl))
    }

    /**
     * Sign out: tokens, the cached rider list and the session UUID.
     */
    fun clearAuth() {
        // The tokens, the rider cache and the session UUID live in three separate stores and are
        // cleared one after another.
        authManager.logout()
        riderRepository.clearCache()
        SessionUuidManager.INSTANCE.clearSession()
    }
}
