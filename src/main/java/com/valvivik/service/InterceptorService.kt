/*
 * Runs as a foreground service that feeds RaceBox or phone sensor data into shared fusion state
 * and a TCP forwarder. onStartCommand handles three intent actions. CONNECT and START share the
 * forwarder setup and an optional BLE connect: CONNECT then opens only the TCP link through
 * ConnectTcp, START also marks the session active, starts the data path and launches
 * StartTelemetrySession, and STOP ends the session and the data path. startDataPath picks the
 * RaceBox flow or the phone sensors by the selected source, and both feed a
 * TelemetryPacketCollector that is handed this service. Screens bind through LocalBinder, read the
 * StateFlows and call the methods at the end; all coroutines run in one supervised scope that
 * onDestroy cancels.
 */
package com.valvivik.service

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.valvivik.R
import com.valvivik.ValviVikApp
import com.valvivik.ble.RaceBoxBleClient
import com.valvivik.ble.RaceBoxData
import com.valvivik.calibration.PhoneSensorState
import com.valvivik.imu.ExtendedKalmanFilter15
import com.valvivik.imu.ImuCalibrator
import com.valvivik.imu.LeverArmCompensator
import com.valvivik.imu.ZuptDetector
import com.valvivik.network.TcpForwarder
import com.valvivik.quality.QualityMetricsComputer
import com.valvivik.sensor.GpsFixStatus
import com.valvivik.sensor.GpsSample
import com.valvivik.sensor.PhoneGpsManager
import com.valvivik.sensor.PhoneSensorManager
import com.valvivik.source.DataSource
import com.valvivik.source.DataSourceRepository
import com.valvivik.source.ImuSample
import com.valvivik.source.ImuSampleKt
import com.valvivik.sync.SessionBoundaryManager
import com.valvivik.sync.SyncCoordinator
import com.valvivik.sync.SyncStatusManager
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Foreground service that owns the RaceBox link, the phone sensors, the fusion state and the TCP
 * forwarder. The TCP link (CONNECT) lives independently of the telemetry session (START/STOP).
 */
@SuppressLint("MissingPermission")
class InterceptorService : Service() {

    companion object {
        internal const val TAG = "InterceptorService"
        private const val NOTIFICATION_ID = 1
        /**
         * Passed to StartTelemetrySession as the bound on waiting for the TCP link; 10 s.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000L

        /**
         * Intent actions read by onStartCommand; ACTION_STOP is also sent by the notification's
         * Stop button.
         */
        const val ACTION_CONNECT = "com.valvivik.CONNECT"
        const val ACTION_START = "com.valvivik.START"
        const val ACTION_STOP = "com.valvivik.STOP"
    }

    /**
     * Returned by onBind, so screens in the same process get this instance directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): InterceptorService = this@InterceptorService
    }

    private val binder = LocalBinder()
    /**
     * SupervisorJob keeps one failed child, such as an auth refresh, from cancelling the
     * collectors and flows that share this scope; the Default dispatcher runs them off the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Set first in onCreate; the other lateinit fields and every intent path depend on it.
     */
    private lateinit var app: ValviVikApp

    val tcpForwarder = TcpForwarder()
    /**
     * These are created in onCreate because they need the service as a Context; reading one before
     * that throws.
     */
    lateinit var bleClient: RaceBoxBleClient
        private set
    lateinit var calibrator: ImuCalibrator
        private set
    lateinit var dataSourceRepository: DataSourceRepository
        private set
    /**
     * Non-null only while the phone source runs, from startPhoneSensors until stopDataPath.
     */
    var phoneSensorManager: PhoneSensorManager? = null
        private set
    var phoneGpsManager: PhoneGpsManager? = null
        private set

    // ── Fusion state used by the per-sample collector ─────────────────
    val ekf15 = ExtendedKalmanFilter15()
    /**
     * A second instance of the same filter type; onCreate gives it the same stored biases as
     * ekf15.
     */
    val ekf9 = ExtendedKalmanFilter15()
    val zuptDetector = ZuptDetector()
    val leverArmCompensator = LeverArmCompensator()
    val qualityComputer = QualityMetricsComputer()
    /**
     * Public like the rest of this block, so code that receives the service, such as the
     * collector, can reach it.
     */
    val rotatedAccel = DoubleArray(3)
    val rotatedGyro = DoubleArray(3)
    /**
     * Set back to true, and lastHeadingDeg back to NaN, each time startDataPath runs;
     * lastQualitySendMs and lastSentBattery are not reset there.
     */
    var needsAccelInit = true
    var lastHeadingDeg = Double.NaN
    var lastQualitySendMs = 0L
    var lastSentBattery = -1
    /**
     * Multiplying degrees by this gives radians, e.g. 90 × π/180 ≈ 1.5708.
     */
    val DEG_TO_RAD = Math.PI / 180.0
    /**
     * Only computeDt reads and writes it; startDataPath clears it so the first packet of a session
     * gets no dt.
     */
    private var lastITow: Long? = null

    // ── State the screens read ────────────────────────────────────────
    private val _isRunning = MutableStateFlow(false)
    /**
     * True from ACTION_START until ACTION_STOP.
     */
    val isRunning: StateFlow<Boolean> = _isRunning

    /**
     * Internal and mutable, so code in this module outside the class can publish the latest
     * packet.
     */
    internal val _lastParsedData = MutableStateFlow<RaceBoxData?>(null)
    val lastParsedData: StateFlow<RaceBoxData?> = _lastParsedData

    private val _phoneSensorState = MutableStateFlow<PhoneSensorState>(PhoneSensorState.Stopped)
    val phoneSensorState: StateFlow<PhoneSensorState> = _phoneSensorState

    /**
     * Eagerly starts collecting in scope at construction, so value is current before any screen
     * subscribes.
     */
    val tcpConnected: StateFlow<Boolean> = tcpForwarder.state
        .map { it == TcpForwarder.State.CONNECTED }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /** The forwarder's status text while it is in ERROR, else null. */
    val tcpErrorMessage: StateFlow<String?> = combine(tcpForwarder.state, tcpForwarder.statusMessage) { state, message ->
        if (state == TcpForwarder.State.ERROR) message else null
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /** The RaceBox link is usable once notifications are on (READY). */
    val isConnected: StateFlow<Boolean> by lazy {
        // lazy because bleClient exists only after onCreate; the first read builds the flow, which
        // then follows the client's state.
        bleClient.connectionState
            .map { it == RaceBoxBleClient.ConnectionState.READY }
            .stateIn(scope, SharingStarted.Eagerly, false)
    }

    /**
     * A getter, not a stored copy: each read goes to the client's flow.
     */
    val discoveredDevices: StateFlow<List<BluetoothDevice>>
        get() = bleClient.discoveredDevices

    /**
     * Cancelled before a new RaceBox collector starts and in stopDataPath.
     */
    private var forwardingJob: Job? = null
    private var phoneJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        app = application as ValviVikApp
        // The client shares this scope, so cancelling it in onDestroy also ends a pending scan
        // timeout.
        bleClient = RaceBoxBleClient(this, scope)
        calibrator = ImuCalibrator(this)
        dataSourceRepository = DataSourceRepository(this)

        // A stored calibration goes to both filters, as a fresh one does
        if (calibrator.loadCalibration()) {
            ekf15.setInitialBiases(calibrator.gyroBias, calibrator.accelBias)
            ekf9.setInitialBiases(calibrator.gyroBias, calibrator.accelBias)
            leverArmCompensator.setHeight(calibrator.mountingHeight)
        }

        // The sync objects are stored on the application object and are built on this service's
        // forwarder and scope.
        val syncCoordinator = SyncCoordinator(tcpForwarder, scope)
        app.syncCoordinator = syncCoordinator
        app.syncStatusManager = SyncStatusManager(
            app.localStorageManager, tcpForwarder, app.batteryMonitor, app.networkMonitor,
            app.syncPreferences, syncCoordinator, scope
        )
        // The forwarder gets its session boundary manager here, before any intent can start it.
        tcpForwarder.sessionBoundaryManager = SessionBoundaryManager(tcpForwarder, scope)

        // Needs app, so it runs after app is assigned above.
        observeAuthErrors()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Any other action, including a null intent, does nothing except return START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == ACTION_CONNECT || action == ACTION_START) {
            // Both actions put the service in the foreground with the Stop notification before
            // doing any other work.
            startForeground()
            // A missing host or port leaves "" and 0, which ConnectTcp treats as no endpoint, so
            // it does not start the forwarder.
            val host = intent.getStringExtra("tcp_host") ?: ""
            val port = intent.getIntExtra("tcp_port", 0)
            tcpForwarder.riderName = intent.getStringExtra("rider_name") ?: ""
            tcpForwarder.localStorageManager = app.localStorageManager
            // A BLE connect is made only from DISCONNECTED; SCANNING, a pending connect or a live
            // link keep their state.
            intent.getStringExtra("ble_address")?.let { address ->
                if (bleClient.connectionState.value == RaceBoxBleClient.ConnectionState.DISCONNECTED) {
                    bleClient.connect(address)
                }
            }
            if (action == ACTION_CONNECT) {
                // Connected without a session
                scope.launch { ConnectTcp(app.authManager, this@InterceptorService, host, port)() }
            } else {
                // The order is session flag, then data path, then the TCP session launched in
                // scope, so samples reach the collector before the link is up.
                _isRunning.value = true
                dataSourceRepository.setSessionActive(true)
                startDataPath()
                scope.launch {
                    StartTelemetrySession(
                        app.authManager, this@InterceptorService, host, port, app, CONNECT_TIMEOUT_MS
                    )()
                }
            }
        } else if (action == ACTION_STOP) {
            // Only stopSession is called on the forwarder here; tcpForwarder.stop runs in
            // onDestroy and updateTcpSettings.
            tcpForwarder.stopSession()
            stopDataPath()
            _isRunning.value = false
            dataSourceRepository.setSessionActive(false)
        }
        // If the system kills the process, the service is not recreated until a new intent
        // arrives.
        return START_NOT_STICKY
    }

    /**
     * The data path stops first, so no collector runs while BLE and TCP close; cancelling scope
     * last ends the remaining collectors, including those from observeAuthErrors.
     */
    override fun onDestroy() {
        stopDataPath()
        bleClient.disconnect()
        tcpForwarder.stop()
        scope.cancel()
        super.onDestroy()
    }

    private fun startForeground() {
        // Tapping Stop sends ACTION_STOP back to onStartCommand; FLAG_IMMUTABLE keeps the intent
        // from being changed.
        val stopIntent = PendingIntent.getService(
            this, 0, Intent(this, InterceptorService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, ValviVikApp.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Forwarding telemetry")
            .setOngoing(true)
            .addAction(R.drawable.ic_stop, "Stop", stopIntent)
            .build()
        // FOREGROUND_SERVICE_TYPE_MANIFEST uses every type declared for this service in the
        // manifest.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
    }

    /**
     * Both collectors live as long as scope; each flag value goes to the matching refresh handler,
     * which acts only on true.
     */
    private fun observeAuthErrors() {
        val onTokenExpired = RefreshOnTokenExpired(app.authManager, this)
        val onAuthError = RefreshOnAuthError(app.authManager, this)
        scope.launch { tcpForwarder.tokenExpired.collect { onTokenExpired(it) } }
        scope.launch { tcpForwarder.authError.collect { onAuthError(it) } }
    }

    // ── Data path ─────────────────────────────────────────────────────

    private fun startDataPath() {
        // Resets the per-session fusion values before any sample arrives.
        needsAccelInit = true
        lastITow = null
        lastHeadingDeg = Double.NaN
        // Only the source selected at this moment starts; switchDataSource restarts the path to
        // change it.
        when (dataSourceRepository.selectedSource.value) {
            DataSource.External -> startDataForwarding()
            DataSource.Internal -> startPhoneSensors()
        }
    }

    private fun startDataForwarding() {
        // Cancelling first keeps a single collector; each start gets a new
        // TelemetryPacketCollector.
        forwardingJob?.cancel()
        forwardingJob = scope.launch {
            bleClient.dataFlow.collect(TelemetryPacketCollector(this@InterceptorService))
        }
    }

    /**
     * Phone samples take the RaceBox units (toImuSample) and go through the same collector, with
     * the latest GPS fix.
     */
    private fun startPhoneSensors() {
        // New sensor and GPS managers are made on each start and dropped by stopDataPath.
        val sensors = PhoneSensorManager(this)
        val gps = PhoneGpsManager(this)
        phoneSensorManager = sensors
        phoneGpsManager = gps
        val collector = TelemetryPacketCollector(this)
        // The GPS collector overwrites it and the sensor collector reads it; it stays null until
        // the first fix, so samples before that carry zero position.
        var latestFix: GpsSample? = null
        // UNDISPATCHED runs each launch up to its first suspension at once, so all three
        // collectors subscribe before sensors.start() below and no early state or sample from a
        // hot flow is missed.
        phoneJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            launch(start = CoroutineStart.UNDISPATCHED) {
                sensors.state.collect { state ->
                    _phoneSensorState.value = when (state) {
                        PhoneSensorManager.State.STOPPED -> PhoneSensorState.Stopped
                        PhoneSensorManager.State.STARTING -> PhoneSensorState.Starting
                        PhoneSensorManager.State.RUNNING -> PhoneSensorState.Active
                        PhoneSensorManager.State.ERROR -> PhoneSensorState.Error("Phone sensors failed to start")
                    }
                }
            }
            // Without the location permission the flow ends with its error; the session goes on
            // without a fix
            launch(start = CoroutineStart.UNDISPATCHED) {
                gps.locationFlow().catch { Log.w(TAG, "GPS unavailable: ${it.message}") }.collect { latestFix = it }
            }
            launch(start = CoroutineStart.UNDISPATCHED) {
                sensors.dataFlow.collect {
                    // Each phone sample becomes RaceBoxData through toImuSample and toRaceBoxData,
                    // so the collector handles both sources alike.
                    collector.emit(ImuSampleKt.toImuSample(it).toRaceBoxData(latestFix, gps.gpsFixStatus.value))
                }
            }
            sensors.start()
        }
    }

    /**
     * Cancelling phoneJob also cancels its three child collectors; the state is set to Stopped by
     * hand because that collector is gone.
     */
    private fun stopDataPath() {
        forwardingJob?.cancel()
        phoneJob?.cancel()
        phoneSensorManager?.stop()
        phoneSensorManager = null
        phoneGpsManager = null
        _phoneSensorState.value = PhoneSensorState.Stopped
    }

    /**
     * A phone sample in the RaceBox packet's fields. iTow is the sample time in ms since boot; the
     * fix type is PhoneGpsManager's judgement of the fix.
     */
    private fun ImuSample.toRaceBoxData(fix: GpsSample?, fixStatus: GpsFixStatus): RaceBoxData {
        // The date and time are read at conversion, not taken from the sample; Calendar months
        // start at 0, so January gives 0 + 1 = 1.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Examples: a sample at 5,000,000,000 ns since boot gives iTow 5000, and a speed of 12.5
        // m/s gives speedMmS 12500. Fields the phone lacks are 0, and heightMsl repeats the GPS
        // altitude.
        return RaceBoxData(
            iTow = timestampNs / 1_000_000L,
            year = utc.get(Calendar.YEAR),
            month = utc.get(Calendar.MONTH) + 1,
            day = utc.get(Calendar.DAY_OF_MONTH),
            hour = utc.get(Calendar.HOUR_OF_DAY),
            minute = utc.get(Calendar.MINUTE),
            second = utc.get(Calendar.SECOND),
            validityFlags = 0,
            fixType = when (fixStatus) {
                // FIX_3D and FIX_2D map to 3 and 2, and NO_FIX maps to 0; fixStatusFlags below is
                // 1 for any fix.
                GpsFixStatus.FIX_3D -> 3
                GpsFixStatus.FIX_2D -> 2
                GpsFixStatus.NO_FIX -> 0
            },
            fixStatusFlags = if (fixStatus == GpsFixStatus.NO_FIX) 0 else 1,
            numSatellites = 0,
            longitude = fix?.longitude ?: 0.0,
            latitude = fix?.latitude ?: 0.0,
            wgsAltitude = fix?.altitude ?: 0.0,
            heightMsl = fix?.altitude ?: 0.0,
            horizontalAccuracy = fix?.accuracy?.toDouble() ?: 0.0,
            verticalAccuracy = 0.0,
            speedMmS = ((fix?.speed ?: 0f) * 1000f).toLong(),
            headingDeg = fix?.bearing?.toDouble() ?: 0.0,
            speedAccuracy = fix?.speedAccuracy?.toDouble() ?: 0.0,
            headingAccuracy = fix?.bearingAccuracy?.toDouble() ?: 0.0,
            pdop = 0.0,
            gForceX = gForceX,
            gForceY = gForceY,
            gForceZ = gForceZ,
            rotRateX = rotRateX,
            rotRateY = rotRateY,
            rotRateZ = rotRateZ,
            rawBytes = ByteArray(0)
        )
    }

    /** Seconds since the previous packet's iTow, or null for the first packet of a session. */
    fun computeDt(iTow: Long): Double? {
        // Example: a previous iTow of 1000 and this one of 1040 give 0.04 s. The new iTow is
        // always stored, so a repeated iTow gives 0.0 and a smaller one gives a negative dt.
        val previous = lastITow
        lastITow = iTow
        return previous?.let { (iTow - it) / 1000.0 }
    }

    /**
     * One telemetry record. It carries "iT" so it is stored and gap-filled, and no "type", so it
     * is sent only during a session.
     */
    fun buildDeltaJson(
        data: RaceBoxData,
        batteryPct: Int,
        filteredLean: Double,
        leanRateSmoothed: Double,
        combinedG: Double,
        velocityN: Double,
        velocityE: Double,
        heading: Double
    ): String = JSONObject()
        .put("iT", data.iTow)
        .put("ts", data.timestamp)
        .put("fx", data.fixType)
        .put("sv", data.numSatellites)
        .put("la", data.latitude)
        .put("lo", data.longitude)
        .put("al", data.heightMsl)
        .put("ha", data.horizontalAccuracy)
        .put("sp", data.speedMmS)
        .put("hd", data.headingDeg)
        .put("bt", batteryPct)
        .put("ax", data.gForceX)
        .put("ay", data.gForceY)
        .put("az", data.gForceZ)
        .put("gx", data.rotRateX)
        .put("gy", data.rotRateY)
        .put("gz", data.rotRateZ)
        .put("ln", filteredLean)
        .put("lr", leanRateSmoothed)
        .put("cg", combinedG)
        .put("vn", velocityN)
        .put("ve", velocityE)
        .put("eh", heading)
        .toString()

    /**
     * Unlike buildDeltaJson, this record carries "type"; its three values come straight from
     * qualityComputer.
     */
    fun buildQualityJson(): String = JSONObject()
        .put("type", "quality")
        .put("accelReliability", qualityComputer.getAccelReliability())
        .put("gyroBiasDegS", qualityComputer.getGyroBiasDegS())
        .put("gyroRollSnr", qualityComputer.getGyroRollSnr())
        .toString()

    // ── Calls from the screens ────────────────────────────────────────

    fun startBleScan() = bleClient.startScan()

    /**
     * Goes straight to the client, which stops any scan and closes the old link first.
     */
    fun connectToDevice(device: BluetoothDevice) = bleClient.connect(device)

    /** Restarts the link to the new endpoint, also out of ERROR where the forwarder still retries. */
    fun updateTcpSettings(host: String, port: Int) {
        // ConnectTcp starts only from DISCONNECTED, so the current link is stopped first; storage
        // is set here too because this path skips onStartCommand.
        tcpForwarder.localStorageManager = app.localStorageManager
        tcpForwarder.stop()
        scope.launch { ConnectTcp(app.authManager, this@InterceptorService, host, port)() }
    }

    /** The repository refuses a switch during a session, so the lock is lifted around it. */
    fun switchDataSource(source: DataSource) {
        // Afterwards the session flag is true and the new path runs, whether or not a session was
        // active before the call.
        stopDataPath()
        dataSourceRepository.setSessionActive(false)
        dataSourceRepository.selectSource(source)
        dataSourceRepository.setSessionActive(true)
        startDataPath()
    }

    /**
     * The same setter onCreate uses for the stored mounting height.
     */
    fun updateLeverArmHeight(height: Double) = leverArmCompensator.setHeight(height)
}
