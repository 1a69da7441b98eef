package com.valvivik.network

import android.util.Log
import com.valvivik.db.LocalStorageManager
import com.valvivik.sync.SessionBoundaryManager
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.Deflater
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * TCP client that forwards telemetry data to a remote server.
 *
 * Features:
 * - Auto-reconnection with exponential backoff
 * - Queue for buffering data during disconnection
 * - Connection state monitoring
 * - Rider name identification on connect
 * - Device identity assigned by server
 */
class TcpForwarder {
    companion object {
        private const val TAG = "TcpForwarder"
        
        // Reconnection settings
        private const val INITIAL_RECONNECT_DELAY_MS = 1000L  // 1 second
        private const val MAX_RECONNECT_DELAY_MS = 30000L     // 30 seconds max
        private const val CONNECT_TIMEOUT_MS = 10000          // 10 seconds
        
        // Queue size (drop old data if queue gets too large)
        private const val MAX_QUEUE_SIZE = 500
    }

    enum class State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        ERROR
    }

    private var scope: CoroutineScope? = null
    private var socket: Socket? = null
    private var outputStream: OutputStream? = null
    
    private val _state = MutableStateFlow(State.DISCONNECTED)
    val state: StateFlow<State> = _state

    private val _statusMessage = MutableStateFlow("TCP: Not connected")
    val statusMessage: StateFlow<String> = _statusMessage

    private val _bytesSent = MutableStateFlow(0L)
    val bytesSent: StateFlow<Long> = _bytesSent
    
    private val _packetsSent = MutableStateFlow(0L)
    val packetsSent: StateFlow<Long> = _packetsSent
    
    private val _packetsDropped = MutableStateFlow(0L)
    val packetsDropped: StateFlow<Long> = _packetsDropped
    
    // Assigned client ID from server
    private val _clientId = MutableStateFlow<String?>(null)
    val clientId: StateFlow<String?> = _clientId

    // Authentication state from server
    private val _authError = MutableStateFlow(false)
    val authError: StateFlow<Boolean> = _authError

    private val _tokenExpired = MutableStateFlow(false)
    val tokenExpired: StateFlow<Boolean> = _tokenExpired

    // Signal from server: riders list has changed
    private val _ridersChanged = MutableStateFlow(0L)
    val ridersChanged: StateFlow<Long> = _ridersChanged

    // Track whether a session is active - telemetry is only sent when true
    private val _sessionActive = MutableStateFlow(false)
    val sessionActive: StateFlow<Boolean> = _sessionActive

    // Offline-first architecture support
    var localStorageManager: LocalStorageManager? = null
    var sessionBoundaryManager: SessionBoundaryManager? = null

    private val sendQueue = ConcurrentLinkedQueue<ByteArray>()
    private var shouldRun = false
    private var sendJob: Job? = null
    
    // Statistics
    private var totalBytesSent = 0L
    private var totalPacketsSent = 0L
    private var totalPacketsDropped = 0L

    // Server connection details
    var serverHost: String = ""
        private set
    var serverPort: Int = 0
        private set
    var riderName: String = ""  // Rider identification (sent in handshake and session start)

    // Deflater for zlib compression, created per connection
    private var deflater: Deflater? = null
    private val compressBuffer = ByteArray(4096)
    private val deflaterLock = Any()


    /**
     * Start connecting to the TCP server.
     * Will automatically reconnect if connection is lost.
     */
    fun start(host: String, serverPort: Int) {
        if (shouldRun) {
            stop()
        }
        
        serverHost = host
        this.serverPort = serverPort
        shouldRun = true
        
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        
        scope?.launch {
            connectionLoop()
        }
    }

    /**
     * Stop connecting and disconnect.
     */
    fun stop() {
        shouldRun = false
        sendJob?.cancel()
        closeSocket()
        scope?.cancel()
        scope = null
        _clientId.value = null
        _state.value = State.DISCONNECTED
        _statusMessage.value = "TCP: Stopped"
        clearAuthErrors()
    }

    /**
     * Start a telemetry session. Sends session_start and enables JSON data forwarding.
     * Protocol messages are forwarded regardless of session state.
     */
    fun startSession() {
        _sessionActive.value = true
        val rider = if (riderName.isNotBlank()) riderName else "Unknown"
        val uuid = currentSessionUuid ?: ""
        val msg = """{"type":"session_start","rider":${JSONObject.quote(rider)},"session_uuid":"$uuid"}"""
        sendRawData(frameUncompressed(msg.toByteArray(Charsets.UTF_8)))
        Log.i(TAG, "Session started for rider: $rider (uuid=$uuid) - telemetry will be sent")
    }

    /**
     * Stop a telemetry session. Sends session_stop and pauses JSON data forwarding.
     * Protocol messages continue to be forwarded.
     */
    fun stopSession() {
        // Drop any queued data before the stop message
        sendQueue.clear()
        _sessionActive.value = false
        val msg = """{"type":"session_stop"}"""
        sendRawData(frameUncompressed(msg.toByteArray(Charsets.UTF_8)))
        Log.i(TAG, "Session stopped - telemetry paused, stop message queued")
    }

    /**
     * Send JSON string to the TCP server.
     * JSON data is only forwarded during an active session.
     * Framed with 4-byte big-endian length prefix + zlib compression.
     * Includes assigned clientId if available.
     */
    private var sendJsonLogCount = 0

    fun sendJson(json: String) {
        // Allow session messages through even before session is fully active
        val isSessionMsg = json.contains("\"type\"")
        if (!isSessionMsg && !_sessionActive.value) return

        // Inject clientId if we have one and it's not already set
        val cId = _clientId.value
        val finalJson = if (cId != null && !json.contains("\"cI\"")) {
            // Insert clientId at the beginning of the JSON object
            """{"cI":"$cId",""" + json.substring(1)
        } else {
            json
        }

        // Store to local database before queueing
        if (!isSessionMsg) {
            val manager = localStorageManager
            val sessionUuid = currentSessionUuid
            val iTow = extractITow(finalJson)
            if (manager != null && sessionUuid != null && iTow != null) {
                manager.enqueue(sessionUuid, iTow, finalJson)
            }
        }

        sendJsonLogCount++
        if (sendJsonLogCount <= 5 || sendJsonLogCount % 100 == 0) {
            Log.d(TAG, "sendJson #$sendJsonLogCount: clientId=${cId != null}, jsonLen=${finalJson.length}, session=${_sessionActive.value}")
        }
        val compressed = compressAndFrame(finalJson.toByteArray(Charsets.UTF_8))
        sendRawData(compressed)
    }

    /**
     * Send a protocol message WITHOUT compression.
     */
    fun sendProtocolMessage(json: String) {
        if (!shouldRun) return
        val data = json.toByteArray(Charsets.UTF_8)
        val framed = frameUncompressed(data)
        sendRawData(framed)
        Log.d(TAG, "Queued protocol message: ${json.take(60)}...")
    }

    /**
     * Connection loop - handles connecting and reconnecting.
     */
    private suspend fun connectionLoop() {
        var reconnectDelay = INITIAL_RECONNECT_DELAY_MS

        while (shouldRun) {
            // Clear clientId on disconnect - will be reassigned on reconnect
            _clientId.value = null

            try {
                _state.value = State.CONNECTING
                _statusMessage.value = "TCP: Connecting to $serverHost:$serverPort..."
                Log.i(TAG, "Connecting to $serverHost:$serverPort")

                // Resolve DNS before connecting
                val resolvedAddress = try {
                    InetAddress.getByName(serverHost)
                } catch (e: UnknownHostException) {
                    Log.e(TAG, "DNS resolution failed for $serverHost: ${e.message}")
                    _state.value = State.ERROR
                    _statusMessage.value = "TCP: DNS failed - cannot resolve $serverHost"
                    closeSocket()
                    if (!shouldRun) break
                    _statusMessage.value = "TCP: DNS failed ($serverHost) - retry in ${reconnectDelay / 1000}s"
                    Log.i(TAG, "DNS failed, reconnecting in ${reconnectDelay}ms")
                    delay(reconnectDelay)
                    reconnectDelay = minOf(reconnectDelay * 2, MAX_RECONNECT_DELAY_MS)
                    continue
                }

                Log.i(TAG, "DNS resolved $serverHost → ${resolvedAddress.hostAddress}")

                val newSocket = Socket()
                newSocket.connect(
                    java.net.InetSocketAddress(resolvedAddress, serverPort),
                    CONNECT_TIMEOUT_MS
                )
                newSocket.tcpNoDelay = true
                newSocket.keepAlive = true
                
                socket = newSocket
                outputStream = newSocket.getOutputStream()

                // Create persistent deflater for this connection
                synchronized(deflaterLock) {
                    deflater?.end()
                    deflater = Deflater(Deflater.DEFAULT_COMPRESSION)
                }
                
                _state.value = State.CONNECTED
                _statusMessage.value = "TCP: Connected to $serverHost:$serverPort"
                
                // Reset reconnect delay on successful connection
                reconnectDelay = INITIAL_RECONNECT_DELAY_MS
                Log.i(TAG, "Connected to $serverHost:$serverPort")

                // Send handshake (v2, or v3 with authentication token) with rider name
                val rider = if (riderName.isNotBlank()) riderName else "Unknown"
                val token = authToken
                val handshake = if (token != null) {
                    """{"type":"hello","rider":${JSONObject.quote(rider)},"version":3,"token":"$token"}"""
                } else {
                    """{"type":"hello","rider":${JSONObject.quote(rider)},"version":2}"""
                }
                val handshakeData = frameUncompressed(handshake.toByteArray(Charsets.UTF_8))
                outputStream?.write(handshakeData)
                outputStream?.flush()
                Log.i(TAG, "Sent v${if (token != null) "3" else "2"} handshake for rider: $rider (auth=${token != null})")

                // Start receive loop in parallel with send loop
                val receiveJob = scope?.launch { receiveLoop() }

                // Start send loop - blocks until connection fails
                sendLoop()

                // Clean up
                receiveJob?.cancel()
                Log.i(TAG, "Send loop exited, closing socket for reconnection")
                _state.value = State.DISCONNECTED
                _statusMessage.value = "TCP: Disconnected, will reconnect..."
                closeSocket()

            } catch (e: CancellationException) {
                throw e
            } catch (e: SocketTimeoutException) {
                Log.e(TAG, "Connection timed out to $serverHost:$serverPort")
                _state.value = State.ERROR
                _statusMessage.value = "TCP: Timeout connecting to $serverHost:$serverPort"
                closeSocket()
            } catch (e: java.net.ConnectException) {
                Log.e(TAG, "Connection refused: ${e.message}")
                _state.value = State.ERROR
                _statusMessage.value = "TCP: Connection refused ($serverHost:$serverPort)"
                closeSocket()
            } catch (e: java.net.NoRouteToHostException) {
                Log.e(TAG, "No route to host: ${e.message}")
                _state.value = State.ERROR
                _statusMessage.value = "TCP: No route to $serverHost"
                closeSocket()
            } catch (e: java.net.UnknownHostException) {
                Log.e(TAG, "DNS resolution failed: ${e.message}")
                _state.value = State.ERROR
                _statusMessage.value = "TCP: Cannot resolve $serverHost"
                closeSocket()
            } catch (e: Exception) {
                Log.e(TAG, "Connection error: ${e.javaClass.simpleName} - ${e.message}")
                _state.value = State.ERROR
                _statusMessage.value = "TCP: ${e.javaClass.simpleName} - ${e.message}"
                closeSocket()
            }

            if (!shouldRun) break

            // Wait before reconnecting (exponential backoff)
            _statusMessage.value = "TCP: Reconnecting in ${reconnectDelay / 1000}s..."
            Log.i(TAG, "Reconnecting in ${reconnectDelay}ms")
            delay(reconnectDelay)
            reconnectDelay = minOf(reconnectDelay * 2, MAX_RECONNECT_DELAY_MS)
        }
    }

    /**
     * Send loop - continuously sends queued data.
     * Returns when connection fails to allow clean reconnection.
     */
    private suspend fun sendLoop() {
        while (shouldRun && socket?.isConnected == true) {
            val data = sendQueue.poll()
            if (data != null) {
                try {
                    outputStream?.let { stream ->
                        stream.write(data)
                        stream.flush()
                        totalBytesSent += data.size
                        totalPacketsSent++
                        _bytesSent.value = totalBytesSent
                        _packetsSent.value = totalPacketsSent
                    } ?: break // No output stream, exit loop
                } catch (e: Exception) {
                    Log.e(TAG, "Send error: ${e.message}")
                    // Store to local DB if connection fails
                    storeToLocalDb(data)
                    break // Exit loop to trigger reconnection
                }
            } else {
                delay(10) // No data in queue, wait a bit
            }
        }
    }

    /**
     * Queue raw data to be sent (already framed and compressed).
     */
    private fun sendRawData(data: ByteArray) {
        if (!shouldRun) return
        
        // Drop old packets if queue is too large
        if (sendQueue.size >= MAX_QUEUE_SIZE) {
            sendQueue.poll() // Remove oldest
            totalPacketsDropped++
            _packetsDropped.value = totalPacketsDropped
        }
        
        sendQueue.offer(data)
    }

    /**
     * Store framed telemetry data to local database if offline-first is enabled.
     * Extracts iTow from the JSON.
     *
     * @param data Framed and compressed data that failed to send.
     */
    private fun storeToLocalDb(data: ByteArray) {
        val manager = localStorageManager ?: return
        val sessionUuid = currentSessionUuid ?: return

        try {
            // Decompress to get original JSON (skip 4-byte length header)
            if (data.size <= 4) return
            val compressed = data.copyOfRange(4, data.size)
            val inflater = Inflater()
            val decompressed = InflaterInputStream(compressed.inputStream(), inflater).readBytes()
            inflater.end()
            val json = String(decompressed, Charsets.UTF_8)

            // Skip protocol messages (they have "type" field)
            if (json.contains("\"type\"")) {
                Log.d(TAG, "Skipping protocol message for local storage")
                return
            }

            // Extract iTow from JSON
            val iTow = extractITow(json)
            if (iTow != null) {
                manager.enqueue(sessionUuid, iTow, json)
                Log.d(TAG, "Stored telemetry locally: iTow=$iTow")
            } else {
                Log.w(TAG, "Could not extract iTow from telemetry, not storing")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to store telemetry locally: ${e.message}")
        }
    }

    /**
     * Extract iTow value from JSON string.
     * Quick regex extraction without full JSON parsing overhead.
     */
    private fun extractITow(json: String): Long? {
        val regex = """"iT":(\d+)""".toRegex()
        val match = regex.find(json)
        return match?.groupValues?.getOrNull(1)?.toLongOrNull()
    }

    /**
     * Compress data with zlib and frame with 4-byte big-endian length prefix.
     * Uses the connection's Deflater, reset for each message; falls back to
     * uncompressed framing when there is no Deflater.
     */
    private fun compressAndFrame(data: ByteArray): ByteArray {
        synchronized(deflaterLock) {
            val def = deflater ?: return frameUncompressed(data)
            def.reset() // Reset stream for a new message

            def.setInput(data)
            def.finish()

            var totalCompressed = 0
            var buf = compressBuffer
            while (!def.finished()) {
                // Ensure buffer is large enough
                if (buf.size - totalCompressed == 0) {
                    buf = buf.copyOf(buf.size * 2)
                }
                val n = def.deflate(buf, totalCompressed, buf.size - totalCompressed)
                totalCompressed += n
            }

            // Frame: 4-byte big-endian length + compressed data
            val frame = ByteArray(4 + totalCompressed)
            ByteBuffer.wrap(frame, 0, 4).order(ByteOrder.BIG_ENDIAN).putInt(totalCompressed)
            System.arraycopy(buf, 0, frame, 4, totalCompressed)
            return frame
        }
    }

    /**
     * Frame data with 4-byte big-endian length prefix (uncompressed).
     */
    private fun frameUncompressed(data: ByteArray): ByteArray {
        val frame = ByteArray(4 + data.size)
        ByteBuffer.wrap(frame, 0, 4).order(ByteOrder.BIG_ENDIAN).putInt(data.size)
        System.arraycopy(data, 0, frame, 4, data.size)
        return frame
    }

    /**
     * Receive loop - reads newline-delimited JSON messages from the server.
     * Handles auth_error, token_expired, assign_id, riders_changed, etc.
     * Blocking reads on the socket InputStream run on the IO dispatcher.
     */
    private suspend fun receiveLoop() {
        val link = socket
        val inputStream = socket?.getInputStream() ?: return
        val reader = inputStream.bufferedReader(Charsets.UTF_8)

        try {
            while (shouldRun && socket?.isConnected == true) {
                val line = withContext(Dispatchers.IO) { reader.readLine() } ?: break // null = EOF
                handleServerMessage(line)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Receive loop ended: ${e.message}")
        }
        // The server closed this link: closing it here ends the send loop, which reconnects
        if (socket === link) closeSocket()
    }

    /**
     * Parse and handle a single JSON message from the server.
     */
    private fun handleServerMessage(json: String) {
        try {
            val obj = JSONObject(json)
            when (obj.optString("type")) {
                "assign_id" -> {
                    val id = obj.optString("client_id", "")
                    if (id.isNotBlank()) {
                        _clientId.value = id
                        Log.i(TAG, "Assigned client ID: $id")
                    }
                }
                "auth_error" -> {
                    _authError.value = true
                    val reason = obj.optString("reason", "Authentication failed")
                    Log.w(TAG, "Server auth error: $reason")
                    _statusMessage.value = "TCP: Auth error - $reason"
                }
                "token_expired" -> {
                    _tokenExpired.value = true
                    Log.w(TAG, "Server reported token expired")
                    _statusMessage.value = "TCP: Token expired"
                }
                "riders_changed" -> {
                    Log.i(TAG, "Server notified riders changed")
                    _ridersChanged.value = System.currentTimeMillis()
                }
                "session_start_ack" -> {
                    val ackUuid = obj.optString("session_uuid", "")
                    if (ackUuid.isNotEmpty()) {
                        sessionBoundaryManager?.onSessionStartAck(ackUuid)
                        Log.i(TAG, "Received session_start_ack: $ackUuid")
                    }
                }
                "session_stop_ack" -> {
                    val ackUuid = obj.optString("session_uuid", "")
                    if (ackUuid.isNotEmpty()) {
                        sessionBoundaryManager?.onSessionStopAck(ackUuid)
                        Log.i(TAG, "Received session_stop_ack: $ackUuid")
                    }
                }
                else -> {
                    Log.d(TAG, "Unknown server message: ${obj.optString("type")}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse server message: ${e.message}")
        }
    }

    /**
     * Clear authentication error and token expired flags.
     */
    fun clearAuthErrors() {
        _authError.value = false
        _tokenExpired.value = false
    }

    /**
     * Close the socket and output stream.
     */
    private fun closeSocket() {
        try {
            synchronized(deflaterLock) {
                deflater?.end()
                deflater = null
            }
            outputStream?.close()
            socket?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing socket: ${e.message}")
        }
        outputStream = null
        socket = null
    }

    /**
     * Authentication token for server auth.
     * Set before start() to include in handshake.
     */
    var authToken: String? = null

    /** Current session UUID for offline-first storage. */
    var currentSessionUuid: String? = null

    /**
     * Update the authentication token for future connections.
     * If currently connected, the new token will be used on next reconnect.
     */
    fun updateAuthToken(authToken: String?) {
        this.authToken = authToken
        clearAuthErrors()
    }
}
