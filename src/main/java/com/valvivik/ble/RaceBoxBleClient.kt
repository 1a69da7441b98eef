/*
 * Finds RaceBox devices by BLE scan, keeps one GATT link at a time, and publishes parsed packets
 * and connection state as flows. startScan fills discoveredDevices through scanCallback until
 * stopScan or the timeout runs. connect then drives the link through gattCallback in order:
 * connect, service discovery, enabling notifications with a descriptor write, then READY. Notified
 * bytes go to onNotification, which frames and parses them under lock and emits each packet on
 * dataFlow. The current BluetoothGatt is shared state: every callback first checks that it is
 * still the live link, and each failure path runs fail, which closes the link and returns to
 * DISCONNECTED.
 */
package com.valvivik.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * BLE client for a RaceBox device: scans for it by name, connects, enables notifications on the
 * Nordic UART TX characteristic and turns the notified bytes into [RaceBoxData].
 */
@SuppressLint("MissingPermission")
class RaceBoxBleClient(context: Context, private val scope: CoroutineScope) {

    companion object {
        private const val TAG = "RaceBoxBleClient"
        /**
         * After startScan, a coroutine on the given scope calls stopScan once 15 s (15,000 ms)
         * have passed.
         */
        private const val SCAN_TIMEOUT_MS = 15_000L
    }

    /**
     * A link moves CONNECTING, CONNECTED, DISCOVERING_SERVICES, READY; a scan moves DISCONNECTED
     * to SCANNING and back; every failure path returns DISCONNECTED.
     */
    enum class ConnectionState { DISCONNECTED, SCANNING, CONNECTING, CONNECTED, DISCOVERING_SERVICES, READY }

    /**
     * The application context outlives the caller's context, and this is the one connectGatt is
     * given.
     */
    private val appContext = context.applicationContext
    /**
     * Null on hardware without a Bluetooth service; every use below goes through a safe call.
     */
    private val adapter: BluetoothAdapter? =
        (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    private val protocol = RaceBoxProtocol.INSTANCE

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _statusMessage = MutableStateFlow("Idle")
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    /**
     * Holds no duplicate addresses and is cleared at the start of each scan.
     */
    private val _discoveredDevices = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<BluetoothDevice>> = _discoveredDevices.asStateFlow()

    /**
     * Counts only packets that parsePacket accepted; nothing in this class resets it, so it keeps
     * growing across links.
     */
    private val _packetCount = MutableStateFlow(0L)
    val packetCountFlow: StateFlow<Long> = _packetCount.asStateFlow()

    // Unbounded buffer: tryEmit never fails, so no packet is dropped while someone collects.
    // Not a StateFlow, because RaceBoxData.equals compares only iTow, latitude and longitude.
    private val _dataFlow = MutableSharedFlow<RaceBoxData>(extraBufferCapacity = Channel.UNLIMITED)
    val dataFlow: SharedFlow<RaceBoxData> = _dataFlow.asSharedFlow()

    /** The device of the current link; set on connection, before READY, and cleared on disconnect. */
    var connectedDevice: BluetoothDevice? = null

    // GATT callbacks run on a binder thread on a device, so the current link is volatile.
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * Makes a second startScan or stopScan call a no-op.
     */
    private var scanning = false
    private var scanTimeout: Job? = null
    // Notified bytes not yet framed into a packet; guarded by lock.
    private val lock = Any()
    private var buffer = ByteArray(0)

    /**
     * Single and batched results both pass through addDevice, so they are filtered the same way.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = addDevice(result)

        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach(::addDevice)

        // The timeout job is left running; when it fires, stopScan returns at once because
        // scanning is already false.
        override fun onScanFailed(errorCode: Int) {
            scanning = false
            _connectionState.value = ConnectionState.DISCONNECTED
            _statusMessage.value = "Scan failed (error $errorCode)"
        }
    }

    fun startScan() {
        // Null when there is no adapter, Bluetooth is off, or the adapter gives no LE scanner.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            _statusMessage.value = "Bluetooth is off or not available"
            return
        }
        // Checked after the adapter but before the list is cleared, so a repeated call keeps the
        // running scan, its results and its timeout.
        if (scanning) return
        _discoveredDevices.value = emptyList()
        _connectionState.value = ConnectionState.SCANNING
        _statusMessage.value = "Scanning for RaceBox devices..."
        scanning = true
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // No ScanFilter: it cannot match a name prefix, so names are checked in addDevice.
        scanner.startScan(null, settings, scanCallback)
        scanTimeout = scope.launch {
            delay(SCAN_TIMEOUT_MS)
            stopScan()
        }
    }

    /**
     * Called by the timeout, by connect and by disconnect; only the first call after a scan
     * started does any work.
     */
    fun stopScan() {
        if (!scanning) return
        scanning = false
        scanTimeout?.cancel()
        scanTimeout = null
        adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner?.stopScan(scanCallback)
        // Only SCANNING is reset; other states belong to the link and stay as they are.
        if (_connectionState.value == ConnectionState.SCANNING) {
            _connectionState.value = ConnectionState.DISCONNECTED
        }
        // The count is the current list size, e.g. two matches give "Scan stopped: 2 device(s)
        // found".
        _statusMessage.value = "Scan stopped: ${_discoveredDevices.value.size} device(s) found"
    }

    /**
     * Devices with no name in either place are dropped; a match already listed by address is not
     * added again but still updates the status text.
     */
    private fun addDevice(result: ScanResult) {
        val device = result.device ?: return
        // The advertised name comes first: device.name can be null for a device not yet cached.
        val name = result.scanRecord?.deviceName ?: device.name ?: return
        if (protocol.getDEVICE_NAME_PREFIXES().any { name.startsWith(it) }) {
            // update applies the check and the append atomically, so results arriving together
            // cannot add the same address twice.
            _discoveredDevices.update { list ->
                if (list.any { it.address == device.address }) list else list + device
            }
            _statusMessage.value = "Found $name (${device.address})"
        }
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address; that case and a
     * missing adapter both end with the same status text, and the state is not changed.
     */
    fun connect(address: String) {
        val device = try {
            adapter?.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            null
        }
        if (device == null) {
            _statusMessage.value = "Invalid Bluetooth address: $address"
            return
        }
        connect(device)
    }

    /**
     * Any running scan and any previous link are closed first, so only one link exists and
     * callbacks from the old one fail the identity check.
     */
    fun connect(device: BluetoothDevice) {
        stopScan()
        closeGatt()
        _connectionState.value = ConnectionState.CONNECTING
        _statusMessage.value = "Connecting to ${device.name ?: device.address}..."
        // autoConnect false asks for a direct connection; TRANSPORT_LE makes a dual-mode device
        // connect over LE.
        gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // fail finds gatt already null, so it only sets DISCONNECTED and the message.
        if (gatt == null) fail("Connection to ${device.address} could not start")
    }

    /**
     * Unlike fail, this path reports a plain "Disconnected" rather than an error text.
     */
    fun disconnect() {
        stopScan()
        closeGatt()
        _connectionState.value = ConnectionState.DISCONNECTED
        _statusMessage.value = "Disconnected"
    }

    /**
     * Returns at once when there is no link.
     */
    private fun closeGatt() {
        // Cleared first, so the callbacks of the closing link see it is no longer current.
        val old = gatt ?: return
        gatt = null
        connectedDevice = null
        // gatt is already null, so later notifications from the old link are dropped before they
        // reach the buffer; the lock keeps this reset from interleaving with one that is being
        // framed.
        synchronized(lock) { buffer = ByteArray(0) }
        // close releases the client after the disconnect, so no further callbacks are expected for
        // it.
        old.disconnect()
        old.close()
    }

    /**
     * Used on every error path, from the caller's thread or from a GATT callback thread.
     */
    private fun fail(message: String) {
        Log.w(TAG, message)
        closeGatt()
        _connectionState.value = ConnectionState.DISCONNECTED
        _statusMessage.value = message
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Callbacks from a link already closed by connect, disconnect or fail are ignored.
            if (g !== gatt) return
            // Everything else counts as a failure, including a normal remote disconnect and a
            // success status with a state other than connected.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connectedDevice = g.device
                // StateFlow keeps only the latest value, so a collector that is slower than these
                // two writes sees only DISCOVERING_SERVICES.
                _connectionState.value = ConnectionState.CONNECTED
                // Set before the call: a stack may answer with onServicesDiscovered inside it.
                _connectionState.value = ConnectionState.DISCOVERING_SERVICES
                _statusMessage.value = "Connected, discovering services..."
                if (!g.discoverServices()) fail("Service discovery could not start")
            } else {
                fail("Disconnected (status $status)")
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (g !== gatt) return
            // Each step of the chain gives null when the service, characteristic or descriptor is
            // missing, so cccd is null in all three cases.
            val tx = g.getService(protocol.getNUS_SERVICE_UUID())
                ?.getCharacteristic(protocol.getNUS_TX_CHAR_UUID())
            val cccd = tx?.getDescriptor(protocol.getCCCD_UUID())
            if (status != BluetoothGatt.GATT_SUCCESS || cccd == null) {
                fail("RaceBox UART service not found (status $status)")
                return
            }
            // This only turns on local delivery; the device starts sending once the descriptor
            // write below succeeds.
            if (!g.setCharacteristicNotification(tx, true)) {
                fail("Notifications could not be enabled")
                return
            }
            val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // READY follows in onDescriptorWrite.
            val started = if (Build.VERSION.SDK_INT >= 33) {
                // The API 33 call returns a status code and the older one returns a Boolean; both
                // become started.
                g.writeDescriptor(cccd, value) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                cccd.value = value
                @Suppress("DEPRECATION")
                g.writeDescriptor(cccd)
            }
            if (!started) fail("Notification descriptor write could not start")
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Writes to other descriptors on this link leave the state unchanged.
            if (g !== gatt || descriptor.uuid != protocol.getCCCD_UUID()) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Notification descriptor write failed (status $status)")
                return
            }
            // Reached only after connect, discovery, enabling notifications and a successful
            // descriptor write, in that order.
            _connectionState.value = ConnectionState.READY
            _statusMessage.value = "Receiving data from ${g.device.name ?: g.device.address}"
        }

        // Before API 33 the stack calls only this overload; from API 33 only the one below, whose
        // base implementation (not called) forwards here. Each notification is handled once.
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: return
            // The characteristic is not checked: any notification on the live link goes to the
            // parser, and only TX notifications are enabled here.
            if (g === gatt) onNotification(value)
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            if (g === gatt) onNotification(value)
        }
    }

    /**
     * Runs on the GATT callback thread; the lock serialises it with the buffer reset in closeGatt.
     */
    private fun onNotification(value: ByteArray) {
        synchronized(lock) {
            // Bytes of a packet can span notifications: the unframed tail is kept for the next one.
            val result = protocol.extractPackets(buffer + value)
            // Example: 6 leftover bytes and a 20-byte notification give 26 bytes to frame;
            // whatever extractPackets does not frame becomes the new buffer, and a new array is
            // built on every call.
            buffer = result.second
            for (packet in result.first) {
                // Packets that parsePacket rejects are skipped and not counted.
                val data = protocol.parsePacket(packet) ?: continue
                _packetCount.update { it + 1 }
                // With no collector, a SharedFlow without replay drops the value, and tryEmit
                // still returns true.
                _dataFlow.tryEmit(data)
            }
        }
    }
}
