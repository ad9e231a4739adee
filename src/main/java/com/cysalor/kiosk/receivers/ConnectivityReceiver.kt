/*
 * Tracks which internet-capable networks are up and turns that into the app's CONNECTION error
 * state. A callback registered in init adds networks to, and removes them from, a set kept in the
 * companion object, so every instance shares it. Each onAvailable clears the error and starts the
 * foreground service. Losing the last tracked network sets the error. Both AppManager calls are
 * launched on Dispatchers.Main rather than run on the callback's own thread.
 */
package com.cysalor.kiosk.receivers

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import androidx.lifecycle.DefaultLifecycleObserver

import com.cysalor.kiosk.AppManager
import com.cysalor.kiosk.errors.AppError
import com.cysalor.kiosk.services.ForegroundService
import com.cysalor.kiosk.utilsobj.DebugUtilObj

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConnectivityReceiver(context: Context) : DefaultLifecycleObserver {
    private val app = context.applicationContext as Application
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val logTag = ConnectivityReceiver::class.java.simpleName
    companion object {
        /**
         * Because this is a set, a network reported twice counts once, and isNetworkAvailable
         * stays true while at least one network remains.
         */
        private val activeNetworks = HashSet<Network>()
        fun isNetworkAvailable(): Boolean = activeNetworks.isNotEmpty()
        private val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
    }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            activeNetworks.add(network)
            DebugUtilObj.e(logTag, "Network Available: $network activeNetworks: ${activeNetworks.size}")
            // This runs on every onAvailable, even when another network was already up, so
            // startFgService can be called more than once.
            CoroutineScope(Dispatchers.Main).launch {
                AppManager.clearError(AppError.CONNECTION)
                ForegroundService.startFgService(app)
            }
        }
        override fun onLost(network: Network) {
            super.onLost(network)
            activeNetworks.remove(network)
            DebugUtilObj.e(logTag, "Connection lost: $network activeNetworks: ${activeNetworks.size}")
            // The error is set only when the last network goes; for example, losing Wi-Fi while a
            // mobile network is still in the set leaves the error untouched.
            if (!isNetworkAvailable()) {
                CoroutineScope(Dispatchers.Main).launch {
                    AppManager.setError(AppError.CONNECTION)
                }
            }
        }
    }
    init {
        // Registration starts as soon as an instance is built, and networks that already match the
        // request are then reported through onAvailable.
        cm.registerNetworkCallback(networkRequest, networkCallback)
    }
}
