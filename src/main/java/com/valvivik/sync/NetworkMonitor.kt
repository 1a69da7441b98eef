/*
 * Publishes whether the default network offers internet, Wi-Fi or cellular transport as a
 * NetworkState StateFlow. start registers a default-network callback and takes an immediate
 * reading. Each callback event re-reads the active network's capabilities rather than using the
 * event's own arguments. The flow only changes when the derived triple differs, and stop tolerates
 * being called when no callback is registered.
 */
package com.valvivik.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Monitors network state changes using Android ConnectivityManager.
 */
class NetworkMonitor(private val context: Context) {

    /**
     * Starts all-false, so collectors see offline until start takes its first reading.
     */
    private val _state = MutableStateFlow(NetworkState(false, false, false))
    val state: StateFlow<NetworkState> = _state

    /**
     * Resolved on first use, which is start or a callback event.
     */
    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.d(TAG, "Network available")
            updateNetworkState()
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            Log.d(TAG, "Network capabilities changed")
            updateNetworkState()
        }

        override fun onLost(network: Network) {
            Log.d(TAG, "Network lost")
            updateNetworkState()
        }
    }

    private fun updateNetworkState() {
        val activeNetwork = connectivityManager.activeNetwork
        // With no active network or no capabilities this is null, and the elvis defaults below
        // turn every field false.
        val capabilities = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }

        val newState = NetworkState(
            isConnected = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false,
            isWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false,
            isMobile = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
        )

        // Skips redundant writes and their log line; a StateFlow would drop an equal value anyway.
        if (newState != _state.value) {
            Log.d(TAG, "Network state changed: connected=${newState.isConnected}, " +
                    "wifi=${newState.isWifi}, mobile=${newState.isMobile}")
            _state.value = newState
        }
    }

    fun start() {
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        // Reads the current network at once instead of waiting for a callback event.
        updateNetworkState()  // Get initial state
        Log.d(TAG, "Network monitoring started")
    }

    fun stop() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            Log.d(TAG, "Network monitoring stopped")
        } catch (_: IllegalArgumentException) {
            Log.w(TAG, "Network callback already unregistered")
        }
    }

    companion object {
        private const val TAG = "NetworkMonitor"
    }
}
