/*
 * Runs the main screen of the interceptor: it sends logged-out users to login, schedules gap-fill
 * sync, asks for runtime permissions and then starts InterceptorService with the build-config TCP
 * host and port, the selected rider's name and the last saved BLE address. onStart binds to the
 * service. Each onServiceConnected starts a set of flow collectors under one per-binding job, and
 * these copy service state into the views; onStop cancels that job and unbinds. Riders come from
 * RiderRepository, with one token-refresh retry on 401. The chosen rider's id is stored through
 * the repository and its name is written to tcpForwarder.riderName. Buttons scan and connect BLE,
 * start and stop sessions, toggle the TCP forwarder, run IMU calibration, add riders and log out.
 */
package com.valvivik.ui

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.valvivik.BuildConfig
import com.valvivik.R
import com.valvivik.ValviVikApp
import com.valvivik.ble.RaceBoxBleClient
import com.valvivik.databinding.ActivityMainBinding
import com.valvivik.imu.ForwardAxisStatus
import com.valvivik.imu.ImuCalibrator
import com.valvivik.network.TcpForwarder
import com.valvivik.rider.CreateRiderRepositoryResult
import com.valvivik.rider.LoadRidersResult
import com.valvivik.rider.Rider
import com.valvivik.rider.RiderRepository
import com.valvivik.sensor.PhoneSensorManager
import com.valvivik.service.InterceptorService
import com.valvivik.source.DataSource
import com.valvivik.sync.GapFillSyncWorker
import com.valvivik.sync.SyncScheduler
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Lint's missing-permission check is turned off for the whole class, so Bluetooth calls such as
 * device.name in the device list and toasts have no local permission check and rely on the runtime
 * request made in requestPermissionsIfNeeded.
 */
@SuppressLint("MissingPermission")
class MainActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate only after the login check passes; when the user is not logged in,
     * onCreate returns before this is assigned.
     */
    internal lateinit var binding: ActivityMainBinding
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected or after onStop unbinds;
     * onStop reads it to decide whether to call unbindService, and the scan button reads it to
     * decide whether to start and bind first.
     */
    private var bound = false
    /**
     * Null until onServiceConnected delivers the binder and null again after a disconnect, so
     * every click handler reads it at click time and either returns or shows "Service not ready"
     * when it is missing.
     */
    internal var service: InterceptorService? = null
    /**
     * Backed by a mutable list because the discovered-devices collector calls clear() and add() on
     * it; its rows stay in the same order as discoveredDevices so a clicked position indexes that
     * list.
     */
    internal lateinit var deviceAdapter: ArrayAdapter<String>
    /**
     * Replaced in full on each emission of the service's discoveredDevices flow, in the same order
     * as the adapter rows.
     */
    internal val discoveredDevices = mutableListOf<BluetoothDevice>()
    /**
     * Taken from the application object in onCreate, before any rider load or refresh uses it.
     */
    internal lateinit var riderRepository: RiderRepository
    /**
     * Looked up after setContentView, because observeSyncStatus attaches its retry listener to it
     * right away.
     */
    internal lateinit var syncStatusView: SyncStatusView

    // Cached preferences
    internal var savedBleAddress: String? = null
    /**
     * Used only for the "Last device" label and to be written back by savePreferences; connection
     * uses the address alone.
     */
    internal var savedBleName: String? = null
    /**
     * Spinner rows are built from this list in order, so a spinner position is also an index into
     * it.
     */
    internal var riders: List<Rider> = emptyList()
    /**
     * Its name is sent as the rider_name extra and written to the TCP forwarder, and its id is
     * stored through setLastSelectedId so the choice survives restarts.
     */
    internal var selectedRider: Rider? = null

    companion object {
        /**
         * SharedPreferences file that holds the last BLE device address and name.
         */
        private const val PREFS_NAME = "racebox_interceptor_prefs"
        /**
         * Request code for the launch-time permission batch; only results with this code lead to
         * the auto-start.
         */
        private const val PERMISSION_REQUEST_CODE = 100
        /**
         * Separate code for the location request made from the data-source switch, so
         * onRequestPermissionsResult skips that result and does not send the CONNECT start a
         * second time.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 101
    }

    /**
     * Handles only the launch-time batch. It shows which permissions were denied, then starts the
     * interceptor if BLUETOOTH_CONNECT is granted or the device is older than API 31, even when
     * other permissions were refused. For example, on API 33 with Bluetooth granted and
     * notifications denied, the toast lists POST_NOTIFICATIONS and the auto-start still runs.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Pairs each permission with its result by index; zip stops at the shorter array, so
            // an interrupted request with empty arrays yields no denied entries and the Bluetooth
            // check alone decides.
            val denied = permissions.zip(grantResults.toList())
                .filter { it.second != PackageManager.PERMISSION_GRANTED }
                .map { it.first }

            if (denied.isNotEmpty()) {
                Toast.makeText(this, "Some permissions denied: $denied", Toast.LENGTH_LONG).show()
            }

            // Auto-start after permissions are granted
            val bluetoothGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
            // Without BLUETOOTH_CONNECT on API 31 and above nothing is started, and the user must
            // press Start Session later.
            if (bluetoothGranted) {
                autoStartInterceptor()
            }
        }
    }

    /**
     * Returns true when a system request was shown, so onCreate leaves the auto-start to
     * onRequestPermissionsResult; returns false when nothing is missing. For example, on API 30
     * with location already granted the list holds only ACCESS_FINE_LOCATION, the filter empties
     * it, and the result is false.
     */
    private fun requestPermissionsIfNeeded(): Boolean {
        val permissions = mutableListOf<String>()

        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31, so they
        // are not requested on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        // POST_NOTIFICATIONS exists as a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Location needed for GPS sensor
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)

        val toRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // Only permissions that are not already granted are requested, so a partly granted set
        // asks again for the rest alone.
        if (toRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, toRequest.toTypedArray(), PERMISSION_REQUEST_CODE)
            return true // Will auto-start after permissions granted in callback
        }
        return false // Permissions already granted, auto-start now
    }

    /**
     * Auto-start the interceptor service on launch.
     * Automatically connects the TCP forwarder to the default host.
     */
    private fun autoStartInterceptor() {
        // A build-config port that does not parse as an integer, such as an empty string or "abc",
        // falls back to 5555; the TCP button and startInterceptorService use the same fallback.
        val port = BuildConfig.DEFAULT_TCP_PORT.toIntOrNull() ?: 5555
        val host = BuildConfig.DEFAULT_TCP_HOST
        Log.i("MainActivity", "Auto-connecting TCP to $host:$port (no session)")

        // selectedRider is set only once loadRiders' coroutine reaches setupRiderDropdown, so it
        // can still be null at launch, and the extra is then an empty string.
        val riderName = selectedRider?.name ?: ""

        // Start service with tcpHost, tcpPort and riderName as extras - will connect immediately
        val intent = Intent(this, InterceptorService::class.java).apply {
            // Uses the CONNECT action, unlike the START action sent by startInterceptorService,
            // which is why the button text below still offers to start a session.
            action = "com.valvivik.CONNECT"
            putExtra("tcp_host", host)
            putExtra("tcp_port", port)
            putExtra("rider_name", riderName)
            // The address extra is added only when one was saved; a first run sends no address.
            savedBleAddress?.let { putExtra("ble_address", it) }
        }
        // Started as a foreground service so it can keep forwarding after the activity leaves the
        // screen.
        startForegroundService(intent)

        // Connected without a session, so the button still offers to start one
        binding.btnStartStop.text = "Start Session"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check authentication before proceeding
        val app = application as ValviVikApp
        // The login check comes first so a logged-out user gets no sync scheduling, no observers
        // and no service start; finish plus return ends setup here.
        if (!app.authManager.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // Background gap-fill sync with the stored Wi-Fi-only setting (UPDATE keeps one job)
        SyncScheduler(this).schedulePeriodicSync(app.syncPreferences.wifiOnlyEnabled.value)

        // Observe auth events to handle forced logout (401)
        observeLogoutEvents()

        // Must be assigned before loadRiders and setupFallbackRiderDropdown, which both call into
        // the repository.
        riderRepository = app.riderRepository

        // Inflated before the sync view lookup, setupUI and loadPreferences, all of which touch
        // views.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        syncStatusView = findViewById(R.id.syncStatusView)
        observeSyncStatus()
        // A long press opens the sync settings fragment; a short tap is left to the view's own
        // retry listener.
        syncStatusView.setOnLongClickListener {
            showSyncSettings()
            true
        }

        setupUI()
        loadPreferences()
        loadRiders()
        // Riders, preferences and UI are set up before this, so a start made right away can
        // already include a saved BLE address and, if loading finished, a rider name.
        val needsPermissions = requestPermissionsIfNeeded()
        if (!needsPermissions) {
            // No permissions needed, auto-start now
            autoStartInterceptor()
        }
    }

    /**
     * Binds on every start; BIND_AUTO_CREATE creates the service if it is not running, and
     * onServiceConnected then sets bound and starts the collectors.
     */
    override fun onStart() {
        super.onStart()
        Intent(this, InterceptorService::class.java).also { intent ->
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Only collectors under serviceStateJob and the battery loop stop here; the sensor,
     * sample-rate, GPS and forward-axis jobs run on the activity's lifecycleScope and are replaced
     * when the isRunning collector calls their observe methods again.
     */
    override fun onStop() {
        super.onStop()
        // Battery polling stops with the activity. It is only restarted when the isRunning
        // collector emits again, which happens after onStart rebinds and onServiceConnected runs
        // observeServiceState, which also starts the service collectors again.
        stopBatteryMonitoring()
        // Cancelled before unbinding so that no collector of this binding updates views while the
        // activity is stopped.
        serviceStateJob.cancel()
        if (bound) {
            unbindService(connection)
            bound = false
        }
    }

    /**
     * Riders are fetched once per resume; onPause cancels the fetch if it is still running.
     */
    override fun onResume() {
        super.onResume()
        Log.i("MainActivity", "onResume called - refreshing riders once")
        refreshRidersOnResume()
    }

    /**
     * Holds at most one refresh in flight; each resume cancels the previous one before starting a
     * new one.
     */
    private var riderRefreshJob: Job? = null
    
    /**
     * Refresh riders once on resume (not continuous polling).
     * Uses lifecycleScope to ensure proper lifecycle management.
     */
    private fun refreshRidersOnResume() {
        // Cancelling first means only the latest resume's result can change riders or the
        // selection.
        riderRefreshJob?.cancel()
        riderRefreshJob = refreshRidersIfNeeded()
    }

    /**
     * Stops a pending refresh so its result is not applied while the activity is paused.
     */
    override fun onPause() {
        super.onPause()
        riderRefreshJob?.cancel()
        riderRefreshJob = null
    }


    /**
     * Refresh riders from server if logged in.
     * Called on resume.
     */
    internal fun refreshRidersIfNeeded(): Job? {
        val app = application as ValviVikApp
        if (!app.authManager.isLoggedIn()) {
            Log.i("MainActivity", "refreshRidersIfNeeded: not logged in, skipping")
            return null
        }

        // Remember currently selected rider ID
        val previouslySelectedId = selectedRider?.id
        Log.i("MainActivity", "refreshRidersIfNeeded: previousSelectedId=$previouslySelectedId, current riders=${riders.size}")

        // Runs on the activity's lifecycleScope, so destroying the activity also cancels the
        // refresh.
        return lifecycleScope.launch {
            // Try to refresh with automatic token retry on 401
            val result = loadRidersWithRetry(app)
            Log.i("MainActivity", "refreshRidersIfNeeded: result=$result")
            when (result) {
                is LoadRidersResult.Success -> {
                    // Replacing riders only on change avoids rebuilding the spinner, and its
                    // listener, on every resume.
                    val newRiders = result.riders
                    Log.i("MainActivity", "refreshRidersIfNeeded: got ${newRiders.size} riders from server, current=${riders.size}")
                    // Only update if rider list has changed
                    if (newRiders != riders) {
                        Log.i("MainActivity", "Riders updated from server: ${newRiders.size} riders")
                        // The old selection is kept when a rider with the same id is still
                        // present; otherwise getDefaultRider picks from the new list.
                        riders = newRiders

                        // Try to find previously selected rider
                        val previousRider = previouslySelectedId?.let { id ->
                            riders.find { it.id == id }
                        }

                        // Select previous rider if found, otherwise use default
                        selectedRider = previousRider ?: riderRepository.getDefaultRider(riders)

                        // Handle the case where the previously selected rider was deleted
                        if (previousRider == null && selectedRider != null) {
                            // This branch also runs when nothing was selected before, since
                            // previousRider is then null too; the new choice is stored and the
                            // forwarder's rider name follows it.
                            Log.i("MainActivity", "Previously selected rider was deleted, switching to: ${selectedRider?.name}")
                            // Save new selection
                            riderRepository.setLastSelectedId(selectedRider!!.id)
                            // Update service
                            service?.tcpForwarder?.riderName = selectedRider?.name ?: ""
                        }

                        // Rebuilds the spinner; selectedRider is already in riders here, so
                        // setupRiderDropdown keeps it instead of resolving a new one.
                        setupRiderDropdown()
                    } else {
                        Log.i("MainActivity", "refreshRidersIfNeeded: riders unchanged, skipping update")
                    }
                }
                is LoadRidersResult.Cached -> {
                    // Network error but we have cached data - keep current state
                    Log.i("MainActivity", "refreshRidersIfNeeded: cached result, keeping current state")
                }
                is LoadRidersResult.Unauthorized -> {
                    Log.w("MainActivity", "refreshRidersIfNeeded: unauthorized even after refresh")
                }
                is LoadRidersResult.Error -> {
                    // Keep current state on error
                    Log.w("MainActivity", "Failed to refresh riders: ${result.message}")
                }
            }
        }
    }

    /**
     * Load riders via repository, retrying once with a fresh token if the first attempt
     * returns 401.
     */
    private suspend fun loadRidersWithRetry(app: ValviVikApp): LoadRidersResult {
        // With no stored token the result is Unauthorized at once and no request is made.
        val token = app.authManager.getAccessToken()
            ?: return LoadRidersResult.Unauthorized

        val result = riderRepository.loadRiders(token)
        // Any result other than Unauthorized, including Cached and Error, is returned as it is
        // with no retry.
        if (result !is LoadRidersResult.Unauthorized) return result

        Log.i("MainActivity", "loadRiders got 401, attempting token refresh...")
        // If the refresh gives no token, the first Unauthorized result is returned.
        val newToken = app.authManager.refreshAccessToken() ?: return result
        Log.i("MainActivity", "Token refreshed, retrying loadRiders...")

        // Exactly one retry; if it is Unauthorized again, that is what the caller gets.
        return riderRepository.loadRiders(newToken)
    }

    /**
     * Handlers are wired before the service is bound, so each reads service when clicked rather
     * than capturing it here.
     */
    private fun setupUI() {
        // An ArrayAdapter built on a mutable list is needed because the device collector later
        // calls clear() and add() on it.
        deviceAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf<String>())
        binding.listDevices.adapter = deviceAdapter

        setupDataSourceSwitchListener()

        binding.layoutSensorStatus.setOnLongClickListener {
            showSensorDebugDialog()
            true
        }

        // Binding is asynchronous, so on the first click after startServiceAndBind the service is
        // still null and the line below shows "Service not ready"; a later click starts the scan.
        binding.btnScan.setOnClickListener {
            if (!bound) {
                startServiceAndBind()
            }
            service?.startBleScan() ?: Toast.makeText(this, "Service not ready", Toast.LENGTH_SHORT).show()
        }

        // The position check guards against a tap on a row whose device list has just been
        // replaced with a shorter one.
        binding.listDevices.setOnItemClickListener { _, _, position, _ ->
            if (position < discoveredDevices.size) {
                val device = discoveredDevices[position]
                service?.connectToDevice(device)
                Toast.makeText(this, "Connecting to ${device.name}...", Toast.LENGTH_SHORT).show()
            }
        }

        // A null service counts as not running, so the button then starts a session.
        binding.btnStartStop.setOnClickListener {
            val isRunning = service?.isRunning?.value == true
            if (isRunning) {
                stopInterceptorService()
            } else {
                startInterceptorService()
            }
        }

        // Toggles the forwarder from its current state: DISCONNECTED or ERROR connects with the
        // build-config host and port, CONNECTED or CONNECTING stops it. Any other state does
        // nothing. The button text is set at once, before the new state is reported.
        binding.btnUpdateTcp.setOnClickListener {
            val svc = service
            if (svc == null) {
                Toast.makeText(this, "Service not ready", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Toggle TCP connection based on current state
            val currentState = svc.tcpForwarder.state.value
            if (currentState == TcpForwarder.State.DISCONNECTED || currentState == TcpForwarder.State.ERROR) {
                // Connect
                val port = BuildConfig.DEFAULT_TCP_PORT.toIntOrNull() ?: 5555
                val host = BuildConfig.DEFAULT_TCP_HOST
                svc.updateTcpSettings(host, port)
                svc.tcpForwarder.riderName = selectedRider?.name ?: ""
                binding.btnUpdateTcp.text = "Disconnect"
                Toast.makeText(this, "Connecting to $host:$port", Toast.LENGTH_SHORT).show()
            } else if (currentState == TcpForwarder.State.CONNECTED || currentState == TcpForwarder.State.CONNECTING) {
                // Disconnect
                svc.tcpForwarder.stop()
                // Only the forwarder stops; the service and any BLE connection keep running.
                binding.btnUpdateTcp.text = "Connect"
                Toast.makeText(this, "Disconnected", Toast.LENGTH_SHORT).show()
            }
        }

        // Logout clears stored credentials and stops only the TCP forwarder; the interceptor
        // service itself keeps running.
        binding.btnLogout.setOnClickListener {
            val app = application as ValviVikApp
            val activity = this
            lifecycleScope.launch {
                // Clear local session and encrypted credentials
                app.clearAuth()

                // Stop only the TCP forwarder
                activity.service?.tcpForwarder?.stop()

                // CLEAR_TOP drops any activities above an existing LoginActivity in the task, and
                // finish then removes this screen.
                startActivity(Intent(activity, LoginActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                })
                activity.finish()
            }
        }

        // A second press during the UPRIGHT_HOLD or LEAN_DETECTING phase cancels calibration.
        // Otherwise calibration needs a running session and, for the External source, a BLE
        // connection in READY state.
        binding.btnCalibrate.setOnClickListener {
            val svc = service
            if (svc == null) {
                Toast.makeText(this, "Service not ready", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (svc.calibrator.state.value == ImuCalibrator.State.UPRIGHT_HOLD ||
                svc.calibrator.state.value == ImuCalibrator.State.LEAN_DETECTING
            ) {
                svc.calibrator.cancelCalibration()
            } else {
                // Check if service is running
                if (!svc.isRunning.value) {
                    Toast.makeText(this, "Start the interceptor first", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                // Check if BLE is connected when using external source
                val dataSource = svc.dataSourceRepository.selectedSource.value
                // The BLE check applies only to the External source; the internal phone sensors
                // need no connection.
                if (dataSource == DataSource.External) {
                    if (svc.bleClient.connectionState.value != RaceBoxBleClient.ConnectionState.READY) {
                        Toast.makeText(this, "Connect to RaceBox device first (BLE not ready)", Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }
                }

                svc.calibrator.startCalibration()
                Toast.makeText(
                    this,
                    "Hold device upright and still on flat ground",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        binding.btnAddRider.setOnClickListener {
            showQuickAddRiderDialog()
        }
    }

    /**
     * Edits the calibrator's mounting height in metres. Input is accepted only between 0.3 and 1.5
     * inclusive, so 0.25 is rejected and 1.5 is accepted. The value is stored on the calibrator
     * and then passed to updateLeverArmHeight.
     */
    fun showHeightRefinementDialog() {
        // Without a bound service no dialog is shown at all.
        val svc = service ?: return

        val dialogView = layoutInflater.inflate(R.layout.dialog_height_refinement, null)
        val editHeight = dialogView.findViewById<EditText>(R.id.editHeightInput)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnHeightCancel)
        val btnSubmit = dialogView.findViewById<Button>(R.id.btnHeightSubmit)

        editHeight.setText(String.format(Locale.US, "%.2f", svc.calibrator.mountingHeight))

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnSubmit.setOnClickListener {
            // Text such as "1,2" or "" does not parse and produces the "valid number" toast.
            val height = editHeight.text.toString().toDoubleOrNull()
            if (height == null) {
                Toast.makeText(this, "Enter a valid number", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (height < 0.3 || height > 1.5) {
                Toast.makeText(this, "Height must be between 0.3m and 1.5m", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            svc.calibrator.mountingHeight = height
            svc.updateLeverArmHeight(height)
            dialog.dismiss()
            Toast.makeText(
                this,
                String.format(Locale.US, "Height updated to %.2fm", height),
                Toast.LENGTH_SHORT
            ).show()
        }

        dialog.show()
    }

    /**
     * Requires a logged-in user before the dialog opens; the trimmed name must not be blank, and
     * creation runs in a coroutine that receives the dialog and the button.
     */
    private fun showQuickAddRiderDialog() {
        val app = application as ValviVikApp
        if (!app.authManager.isLoggedIn()) {
            Toast.makeText(this, "Not authenticated", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_quick_add_rider, null)
        val editName = dialogView.findViewById<EditText>(R.id.editNewRiderName)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancelAdd)
        val btnAdd = dialogView.findViewById<Button>(R.id.btnConfirmAdd)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnAdd.setOnClickListener {
            val name = editName.text.toString().trim()
            if (name.isBlank()) {
                Toast.makeText(this, "Enter a rider name", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button is disabled before launching, so repeated taps cannot send duplicate
            // create requests while one is in flight.
            btnAdd.isEnabled = false
            btnAdd.text = "Adding..."
            lifecycleScope.launch {
                QuickAddRiderCoroutine(this@MainActivity, app, name, dialog, btnAdd).create()
            }
        }

        dialog.show()
    }

    /**
     * Create a rider via repository, retrying once with a fresh token if the first attempt
     * returns 401.
     */
    internal suspend fun createRiderWithRetry(
        app: ValviVikApp,
        name: String
    ): CreateRiderRepositoryResult {
        // Same single-retry pattern as loadRidersWithRetry: no token gives Unauthorized with no
        // request, a failed refresh returns the first Unauthorized result, and the retry result is
        // returned as it is.
        val token = app.authManager.getAccessToken()
            ?: return CreateRiderRepositoryResult.Unauthorized

        val result = riderRepository.createRider(token, name)
        if (result !is CreateRiderRepositoryResult.Unauthorized) return result

        Log.i("MainActivity", "createRider got 401, attempting token refresh...")
        val newToken = app.authManager.refreshAccessToken() ?: return result
        Log.i("MainActivity", "Token refreshed, retrying createRider...")

        return riderRepository.createRider(newToken, name)
    }

    /**
     * Checked means Internal and unchecked means External. With no bound service the switch moves
     * but nothing else happens. A running service switches source live; a stopped one only records
     * the selection.
     */
    internal fun setupDataSourceSwitchListener() {
        binding.switchDataSource.setOnCheckedChangeListener { _, isChecked ->
            val svc = service ?: return@setOnCheckedChangeListener
            // The internal path stops any BLE scan first, because scanning serves only the
            // External source.
            val newSource = if (isChecked) DataSource.Internal else DataSource.External

            // Stop BLE scanning when switching to internal sensors
            if (isChecked) {
                svc.bleClient.stopScan()
            }

            // When switching to internal, verify sensors are available
            if (isChecked) {
                val availability = svc.dataSourceRepository.checkSensorAvailability()
                // Both accelerometer and gyroscope are required; a missing GPS does not block the
                // switch.
                if (!availability.accelerometer || !availability.gyroscope) {
                    Toast.makeText(this, "Required sensors not available", Toast.LENGTH_LONG).show()
                    // Revert the switch without re-triggering this listener
                    binding.switchDataSource.setOnCheckedChangeListener(null)
                    binding.switchDataSource.isChecked = false
                    setupDataSourceSwitchListener()
                    return@setOnCheckedChangeListener
                }

                // The source switch goes ahead while the location request is pending; the result
                // arrives under its own code, which onRequestPermissionsResult ignores.
                if (!hasLocationPermission()) {
                    // Its own request code, so the result does not send the CONNECT start again
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE
                    )
                }
            }

            if (svc.isRunning.value) {
                svc.switchDataSource(newSource)
            } else {
                svc.dataSourceRepository.selectSource(newSource)
            }
        }
    }

    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Shows accelerometer and gyroscope hardware details. When the service is unbound or has no
     * phone sensor manager, a temporary PhoneSensorManager built on this activity supplies the
     * info.
     */
    private fun showSensorDebugDialog() {
        val svc = service
        val sensorInfo = svc?.phoneSensorManager?.getSensorInfo()
            ?: PhoneSensorManager(this).getSensorInfo()

        // The info destructures into two sensors, and either may be null; each null prints "Not
        // available".
        val (accel, gyro) = sensorInfo
        val sb = StringBuilder()

        sb.appendLine("=== ACCELEROMETER ===")
        if (accel != null) {
            sb.appendLine("Name: ${accel.name}")
            sb.appendLine("Vendor: ${accel.vendor}")
            sb.appendLine("Version: ${accel.version}")
            // Units follow Android's Sensor API: m/s² for acceleration, rad/s for rotation,
            // microseconds for minimum delay and milliamps for power.
            sb.appendLine("Resolution: ${accel.resolution} m/s\u00b2")
            sb.appendLine("Max Range: ${accel.maxRange} m/s\u00b2")
            sb.appendLine("Min Delay: ${accel.minDelay} \u00b5s")
            sb.appendLine("Power: ${accel.power} mA")
        } else {
            sb.appendLine("Not available")
        }

        sb.appendLine()
        sb.appendLine("=== GYROSCOPE ===")
        if (gyro != null) {
            sb.appendLine("Name: ${gyro.name}")
            sb.appendLine("Vendor: ${gyro.vendor}")
            sb.appendLine("Version: ${gyro.version}")
            sb.appendLine("Resolution: ${gyro.resolution} rad/s")
            sb.appendLine("Max Range: ${gyro.maxRange} rad/s")
            sb.appendLine("Min Delay: ${gyro.minDelay} \u00b5s")
            sb.appendLine("Power: ${gyro.power} mA")
        } else {
            sb.appendLine("Not available")
        }

        AlertDialog.Builder(this)
            .setTitle("Sensor Hardware Info")
            .setMessage(sb.toString())
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Reads the last BLE device; the label shows the name, or the address when no name was saved,
     * and appears only when the address is not blank.
     */
    private fun loadPreferences() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        savedBleAddress = prefs.getString("last_ble_address", null)
        savedBleName = prefs.getString("last_ble_name", null)

        if (!savedBleAddress.isNullOrBlank()) {
            binding.txtBleStatus.text = "Last device: ${savedBleName ?: savedBleAddress} (will auto-connect)"
        }
    }

    /**
     * Null fields are skipped rather than removed, so a stored address stays until it is
     * overwritten; apply writes in the background.
     */
    internal fun savePreferences() {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            savedBleAddress?.let { putString("last_ble_address", it) }
            savedBleName?.let { putString("last_ble_name", it) }
            apply()
        }
    }

    /**
     * Collection runs on lifecycleScope for the activity's whole life, including while stopped, so
     * a forced logout is still handled.
     */
    private fun observeLogoutEvents() {
        val app = application as ValviVikApp
        lifecycleScope.launch {
            LogoutEventsObserver(app, this@MainActivity).observe()
        }
    }

    private fun observeSyncStatus() {
        lifecycleScope.launch {
            // repeatOnLifecycle collects only while at least STARTED and restarts collection on
            // each start.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeSyncStatusFlow()
            }
        }
        syncStatusView.setOnRetryClickListener {
            // Each retry tap enqueues a separate one-time worker with force set to true; taps are
            // not merged into one unique job.
            val workRequest = OneTimeWorkRequestBuilder<GapFillSyncWorker>()
                .setInputData(workDataOf("force" to true))
                .build()
            WorkManager.getInstance(this).enqueue(workRequest)
            Toast.makeText(this, "Retrying sync...", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showSyncSettings() {
        // Adds the fragment over the whole content area and puts it on the back stack, so Back
        // removes it; each long press adds another instance.
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, SyncSettingsFragment())
            .addToBackStack("sync_settings")
            .commit()
    }

    /**
     * The launch-time load makes a single attempt with no token refresh, unlike the resume
     * refresh. A missing token, Unauthorized or Error falls back to cached riders or a
     * placeholder.
     */
    private fun loadRiders() {
        val app = application as ValviVikApp
        val token = app.authManager.getAccessToken()
        if (token == null) {
            Log.w("MainActivity", "No access token, cannot load riders")
            setupFallbackRiderDropdown()
            return
        }

        lifecycleScope.launch {
            when (val result = riderRepository.loadRiders(token)) {
                is LoadRidersResult.Success -> {
                    riders = result.riders
                    setupRiderDropdown()
                }
                is LoadRidersResult.Cached -> {
                    // Offline data is used in full and the user is told the list is cached.
                    riders = result.riders
                    setupRiderDropdown()
                    Toast.makeText(
                        this@MainActivity,
                        "Using cached riders (offline)",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                is LoadRidersResult.Unauthorized -> {
                    Log.w("MainActivity", "Unauthorized loading riders, may need re-login")
                    setupFallbackRiderDropdown()
                }
                is LoadRidersResult.Error -> {
                    Log.e("MainActivity", "Failed to load riders: ${result.message}")
                    setupFallbackRiderDropdown()
                    Toast.makeText(
                        this@MainActivity,
                        "Failed to load riders",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Uses cached riders when there are any. Otherwise it shows a single "Loading riders..." row
     * with no listener, so that row can never become a rider selection; riders is left unchanged.
     */
    private fun setupFallbackRiderDropdown() {
        // Try cached riders first
        val cached = riderRepository.getCachedRiders()
        if (cached.isNotEmpty()) {
            riders = cached
            setupRiderDropdown()
            return
        }

        // No riders available, show placeholder
        val placeholder = listOf("Loading riders...")
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            placeholder
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerRider.adapter = adapter
        binding.spinnerRider.onItemSelectedListener = null
    }

    /**
     * Builds the spinner from riders and resolves selectedRider: the current one if still present,
     * else the stored last id, else the repository default. For example, with riders A (id 1) and
     * B (id 2), no current selection and stored id 2, B is chosen and index 1 is selected.
     */
    internal fun setupRiderDropdown() {
        val riderNames = riders.map { it.name }
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            riderNames
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Temporarily remove listener to avoid premature callback
        binding.spinnerRider.onItemSelectedListener = null
        // The listener is removed before the adapter is set, because setting an adapter can report
        // position 0 as selected and would overwrite the choice.
        binding.spinnerRider.adapter = adapter

        // Determine default rider before posting
        if (selectedRider == null || riders.none { it.id == selectedRider?.id }) {
            // A stored id that no longer matches any rider falls through to the default.
            val lastSelectedId = riderRepository.getLastSelectedId()
            selectedRider = if (lastSelectedId != null) {
                riders.find { it.id == lastSelectedId } ?: riderRepository.getDefaultRider(riders)
            } else {
                riderRepository.getDefaultRider(riders)
            }
        }

        // The id is captured now, while the index is looked up later in the posted task against
        // riders as they are then.
        val managedId = selectedRider?.id
        Log.i("MainActivity", "Rider dropdown updated, selected: ${selectedRider?.name} (id=$managedId), riders=${riders.size}")

        // Post a task to set the selection and restore the real listener after UI is initialized
        binding.spinnerRider.post(object : java.lang.Runnable {
            // Posted so the selection is applied after the spinner has laid out its new adapter.
            override fun run() {
                // Stays -1 when nothing is selected or the id is no longer in riders, and then no
                // setSelection call is made.
                var targetIndex = -1
                if (managedId != null) {
                    for (i in riders.indices) {
                        if (riders[i].id == managedId) {
                            targetIndex = i
                            break
                        }
                    }
                }
                Log.i("MainActivity", "Spinner post: setting selection to index $targetIndex for rider id=$managedId")
                // Set selection first (with no listener attached)
                if (targetIndex >= 0) {
                    // Set while no listener is attached, so the programmatic selection is not
                    // treated as a user choice.
                    binding.spinnerRider.setSelection(targetIndex)
                }
                // Now restore the real listener
                binding.spinnerRider.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    // If a selection callback arrives after this listener is attached, the id
                    // comparison makes it a no-op for the rider already selected.
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Acts only on a real change to a valid index: it updates the selection,
                        // stores its id, shows a toast and renames the forwarder's rider.
                        if (position in riders.indices && riders[position].id != selectedRider?.id) {
                            val newRider = riders[position]
                            val oldRider = selectedRider
                            selectedRider = newRider
                            riderRepository.setLastSelectedId(newRider.id)

                            Log.i("MainActivity", "\uD83C\uDFAF RIDER CHANGED: '${oldRider?.name}' (${oldRider?.id}) -> '${newRider.name}' (${newRider.id})")
                            Toast.makeText(
                                this@MainActivity,
                                "\uD83D\uDCCD ${newRider.name}",
                                Toast.LENGTH_SHORT
                            ).show()

                            // Update TCP forwarder with new rider name
                            service?.tcpForwarder?.riderName = newRider.name
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
        })
    }

    /**
     * Starting the service as well as binding means it keeps running after this activity unbinds.
     */
    private fun startServiceAndBind() {
        val intent = Intent(this, InterceptorService::class.java)
        startService(intent)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Saves the BLE preferences, sends START with the TCP settings, rider name and any saved
     * address, and binds. The button text and toast are set at once; the isRunning collector later
     * sets the text from the service's real state.
     */
    private fun startInterceptorService() {
        savePreferences()

        val port = BuildConfig.DEFAULT_TCP_PORT.toIntOrNull() ?: 5555
        val host = BuildConfig.DEFAULT_TCP_HOST

        val intent = Intent(this, InterceptorService::class.java).apply {
            // START begins a session, while autoStartInterceptor's CONNECT only connects.
            action = "com.valvivik.START"
            putExtra("tcp_host", host)
            putExtra("tcp_port", port)
            putExtra("rider_name", selectedRider?.name ?: "")
            savedBleAddress?.let { putExtra("ble_address", it) }
        }
        startForegroundService(intent)

        // Bind to service to enable scan button during session
        Intent(this, InterceptorService::class.java).also { bindIntent ->
            bindService(bindIntent, connection, Context.BIND_AUTO_CREATE)
        }

        binding.btnStartStop.text = "Stop Session"
        Toast.makeText(this, "Session started", Toast.LENGTH_SHORT).show()
    }

    private fun stopInterceptorService() {
        val intent = Intent(this, InterceptorService::class.java).apply {
            action = "com.valvivik.STOP"
        }
        // The stop request goes through startService with an action and leaves the binding in
        // place, so the collectors go on showing state.
        startService(intent)

        binding.btnStartStop.text = "Start Session"
    }

    /**
     * One connection object is used for every bind and unbind call, so unbindService in onStop
     * matches all of them.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast needs the local binder, so the service must run in this process.
            service = (binder as InterceptorService.LocalBinder).getService()
            bound = true
            observeServiceState()
        }

        // Clears the reference but does not cancel serviceStateJob; the old collectors end at the
        // next onStop or the next connection.
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            bound = false
        }
    }

    // The collectors of one binding run under this job. onStop cancels it and the next
    // onServiceConnected makes a new one, so a rebind replaces them instead of adding a set.
    private var serviceStateJob: Job = Job()

    /**
     * Starts every service collector under a fresh SupervisorJob whose parent is the activity
     * scope's job. One failing collector does not cancel the others, and destroying the activity
     * cancels them all. Cancelling the old job first stops a rebind from leaving two sets of
     * collectors.
     */
    private fun observeServiceState() {
        val svc = service ?: return
        serviceStateJob.cancel()
        serviceStateJob = SupervisorJob(this@MainActivity.lifecycleScope.coroutineContext.job)
        // Shadows the activity's scope, so every launch below belongs to this binding's job
        val lifecycleScope = CoroutineScope(this@MainActivity.lifecycleScope.coroutineContext + serviceStateJob)

        // This is a separate method that uses the activity's own scope, so it passes
        // serviceStateJob explicitly to stay tied to this binding.
        observeDataSourceState()

        lifecycleScope.launch {
            // Each emission restarts the sensor, forward-axis and GPS observers and the battery
            // loop; each of those methods cancels its previous job first, so repeated emissions
            // replace them instead of adding new ones.
            svc.isRunning.collect { running ->
                binding.btnStartStop.text = if (running) "Stop Session" else "Start Session"
                // Scanning is enabled only while a session runs and no device is connected.
                // Calibration needs only the session.
                binding.btnScan.isEnabled = running && !svc.isConnected.value
                binding.btnCalibrate.isEnabled = running

                // Re-subscribe to the sensor, GPS and battery observers for the current state
                observePhoneSensorStatus()
                // Started for both running and stopped states, so the forward-axis observer
                // keeps following the calibrator while no session runs.
                observeForwardAxisStatus(svc)
                observeGpsStatus(svc)
                // Battery polling restarts here after each onStop stopped it.
                startBatteryMonitoring()
                updateSensorAvailabilityUI()
            }
        }

        lifecycleScope.launch {
            // Both this collector and the isRunning collector work out the button states from
            // isRunning and isConnected, so whichever emits last leaves the same result.
            svc.isConnected.collect { connected ->
                binding.txtConnectionStatus.text = if (connected) "Connected to RaceBox" else "Not Connected"
                binding.txtConnectionStatus.setTextColor(
                    if (connected) 0xFF4CAF50.toInt() else 0xFFF44336.toInt()
                )
                // Reads the current running value, so a connection change alone also updates the
                // scan button.
                val running = svc.isRunning.value
                binding.btnStartStop.text = if (running) "Stop Session" else "Start Session"
                binding.btnScan.isEnabled = running && !connected
                binding.btnCalibrate.isEnabled = running
            }
        }

        lifecycleScope.launch {
            svc.tcpConnected.collect { connected ->
                binding.txtTcpStatus.text = if (connected) "Forwarding to TCP" else "TCP: Disconnected"
                binding.txtTcpStatus.setTextColor(
                    if (connected) 0xFF4CAF50.toInt() else 0xFFFF9800.toInt()
                )
            }
        }

        lifecycleScope.launch { observePacketCount(svc, this@MainActivity) }
        lifecycleScope.launch { observeTcpSent(svc) }
        lifecycleScope.launch { observeTcpStatus(svc) }
        lifecycleScope.launch { observeBleConnectionState(svc, this@MainActivity) }
        lifecycleScope.launch { observeBleStatus(svc, this@MainActivity) }
        lifecycleScope.launch { LastParsedDataObserver(svc, this@MainActivity).observe() }
        lifecycleScope.launch { observeRidersChanged(svc) }

        // Rebuilds both the device list and the adapter in the same order so click positions stay
        // aligned; a device without a name is shown by its address.
        lifecycleScope.launch {
            svc.discoveredDevices.collect { devices ->
                discoveredDevices.clear()
                discoveredDevices.addAll(devices)
                deviceAdapter.clear()
                devices.forEach { device ->
                    deviceAdapter.add(device.name ?: device.address)
                }
                deviceAdapter.notifyDataSetChanged()
            }
        }

        lifecycleScope.launch { observeCalibrationState(svc) }
        lifecycleScope.launch { observeCalibrationProgress(svc, this@MainActivity) }
        lifecycleScope.launch { observeStatusMessage(svc) }
        lifecycleScope.launch { observeMountingHeight(svc, this@MainActivity) }

        lifecycleScope.launch {
            svc.tcpErrorMessage.collect { error ->
                if (error != null) {
                    // Only non-null errors change the label; a null leaves it for the tcpConnected
                    // collector, and the final text depends on which of the two emitted last.
                    binding.txtTcpStatus.text = "TCP: $error"
                    binding.txtTcpStatus.setTextColor(0xFFF44336.toInt())
                }
            }
        }

        lifecycleScope.launch { observeTcpState(svc) }
    }

    /**
     * Holds the single battery polling loop, if any.
     */
    private var batteryJob: Job? = null

    /**
     * Cancels any earlier loop, then reads the battery percentage every 10 seconds. Colour bands
     * are above 50, then 21 to 50, then 20 and below; for example 50 falls in the middle band and
     * 20 in the lowest. The loop runs on the activity scope, so onStop must stop it explicitly.
     */
    internal fun startBatteryMonitoring() {
        batteryJob?.cancel()
        batteryJob = lifecycleScope.launch {
            while (isActive) {
                val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                binding.txtBatteryLevel.text = "\uD83D\uDD0B $level%"
                binding.txtBatteryLevel.setTextColor(when {
                    level > 50 -> 0xFF4CAF50.toInt()
                    level > 20 -> 0xFFFFC107.toInt()
                    else -> 0xFFF44336.toInt()
                })
                // delay suspends the coroutine and is where cancellation takes effect, ending the
                // loop.
                delay(10_000L)
            }
        }
    }

    /**
     * Safe to call with no loop running; it only clears the reference.
     */
    internal fun stopBatteryMonitoring() {
        batteryJob?.cancel()
        batteryJob = null
    }

    internal var leanDetectingStartTime: Long = 0
    internal var lastLeanProgress: Int = 0
    internal var progressPulseAnimator: ObjectAnimator? = null

    internal var lastProgressTime: Long = 0

    private fun observeDataSourceState() {
        val svc = service ?: return

        // Passing serviceStateJob as the context makes it the parent of this coroutine in place of
        // the activity scope's job, so onStop's cancel stops it.
        lifecycleScope.launch(serviceStateJob) { observeDataSourceStateFlow(svc) }
    }

    /**
     * Runs two child collectors under one job, so cancelling that job on the next call stops both.
     * An Active state hides the error, refreshes the tick marks and restarts the sample-rate
     * observer. An Error state shows its message, and any other state hides the error.
     */
    internal fun observePhoneSensorStatus() {
        val svc = service ?: return

        // Cancelled even if the service is later missing, so stale collectors never outlive a
        // newer call.
        phoneSensorStatusJob?.cancel()

        phoneSensorStatusJob = lifecycleScope.launch {
            // Observe phone sensor state - update UI when sensors start/stop
            launch {
                svc.phoneSensorState.collect { state ->
                    when (state) {
                        is com.valvivik.calibration.PhoneSensorState.Active -> {
                            binding.txtPhoneSensorError.visibility = View.GONE

                            // Update sensor availability ticks
                            updateSensorAvailabilityUI()

                            // Start observing sample rate
                            observeSampleRate(svc)
                        }
                        is com.valvivik.calibration.PhoneSensorState.Error -> {
                            // Keeps the error visible until the sensor state moves to Active or
                            // another non-error state.
                            binding.txtPhoneSensorError.text = "\u26A0 ${state.message}"
                            binding.txtPhoneSensorError.visibility = View.VISIBLE
                        }
                        else -> {
                            binding.txtPhoneSensorError.visibility = View.GONE
                        }
                    }
                }
            }

            launch { PhoneSensorStatusObserver(svc, this@MainActivity).observe() }
        }
    }

    /**
     * Rewrites the three tick-mark labels from the service's availability check; without a bound
     * service the labels are left as they are.
     */
    internal fun updateSensorAvailabilityUI() {
        val svc = service ?: return
        val availability = svc.dataSourceRepository.checkSensorAvailability()

        // Update internal sensor availability indicators
        binding.txtAccelStatus.text = "Accelerometer: ${if (availability.accelerometer) "\u2713" else "\u2715"}"
        binding.txtAccelStatus.setTextColor(
            if (availability.accelerometer) 0xFF00E676.toInt() else 0xFFF44336.toInt()
        )
        binding.txtGyroStatus.text = "Gyroscope: ${if (availability.gyroscope) "\u2713" else "\u2715"}"
        binding.txtGyroStatus.setTextColor(
            if (availability.gyroscope) 0xFF00E676.toInt() else 0xFFF44336.toInt()
        )
        binding.txtGpsStatus.text = "GPS: ${if (availability.gps) "\u2713" else "\u2715"}"
        binding.txtGpsStatus.setTextColor(
            if (availability.gps) 0xFF00E676.toInt() else 0xFFF44336.toInt()
        )

    }

    /**
     * Cancels any previous observer before checking the manager, so when the service has no phone
     * sensor manager the old observer is still stopped and none replaces it.
     */
    internal fun observeSampleRate(svc: InterceptorService) {
        sampleRateJob?.cancel()

        val phoneSensorManager = svc.phoneSensorManager
        if (phoneSensorManager == null) {
            Log.w("MainActivity", "observeSampleRate: phoneSensorManager is null!")
            return
        }

        Log.d("MainActivity", "observeSampleRate: subscribing to achievedSampleRate flow")

        sampleRateJob = lifecycleScope.launch {
            SampleRateObserver(phoneSensorManager, this@MainActivity).observe()
        }
    }

    /**
     * Each of these jobs holds at most one observer, and its observe method cancels the old one
     * before assigning a new one.
     */
    internal var sampleRateJob: Job? = null
    internal var gpsStatusJob: Job? = null
    private var phoneSensorStatusJob: Job? = null
    internal var forwardAxisStatusJob: Job? = null

    /**
     * Cancel-then-launch keeps exactly one forward-axis observer, even though isRunning emissions
     * call this repeatedly.
     */
    internal fun observeForwardAxisStatus(svc: InterceptorService) {
        forwardAxisStatusJob?.cancel()

        forwardAxisStatusJob = lifecycleScope.launch { observeForwardAxisStatusFlows(svc) }
    }

    /**
     * The when covers all three statuses, and percent is shown only while CONVERGING; CONVERGING
     * with 40 shows "Yaw: 40%".
     */
    internal fun updateForwardAxisUI(status: ForwardAxisStatus, percent: Int) {
        when (status) {
            ForwardAxisStatus.PENDING -> {
                binding.txtForwardAxisStatus.text = "Yaw: Pending"
                binding.txtForwardAxisStatus.setTextColor(0xFFAAAAAA.toInt())
            }
            ForwardAxisStatus.CONVERGING -> {
                binding.txtForwardAxisStatus.text = "Yaw: $percent%"
                binding.txtForwardAxisStatus.setTextColor(0xFFFFA500.toInt())
            }
            ForwardAxisStatus.CALIBRATED -> {
                binding.txtForwardAxisStatus.text = "Yaw: OK"
                binding.txtForwardAxisStatus.setTextColor(0xFF4CAF50.toInt())
            }
        }
    }

    /**
     * Same pattern as observeSampleRate: the old job is always cancelled, and a new one starts
     * only when the service has a phone GPS manager.
     */
    internal fun observeGpsStatus(svc: InterceptorService) {
        gpsStatusJob?.cancel()

        val phoneGpsManager = svc.phoneGpsManager
        if (phoneGpsManager == null) {
            Log.w("MainActivity", "observeGpsStatus: phoneGpsManager is null!")
            return
        }

        gpsStatusJob = lifecycleScope.launch { observeGpsStatusFlows(phoneGpsManager) }
    }
}
