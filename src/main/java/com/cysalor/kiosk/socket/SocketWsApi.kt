/*
 * Keeps one OkHttp websocket open for a logged-in session. The CONNECTED flag makes connect and
 * disconnect act only once per transition. connectWs opens the socket with session headers, and
 * WSListener passes text commands to handleMessage on the main thread. A close, closing or failure
 * on the current socket goes through reconnect, which, while still flagged connected, tears the
 * socket down and schedules a fresh connect after a random delay. initWith must run before
 * connectWs, because the wake lock needs the PowerManager.
 */
package com.cysalor.kiosk.socket

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import com.cysalor.kiosk.AppManager
import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.Constants
import com.cysalor.kiosk.api.ApiController
import com.cysalor.kiosk.receivers.ConnectivityReceiver
import com.cysalor.kiosk.utilsobj.DebugUtilObj
import com.cysalor.kiosk.utilsobj.SigUtilObj

import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONObject

object SocketWsApi {
    internal val logTag = this.javaClass.simpleName
    /**
     * A read timeout of 0 disables it for the long-lived socket. Pinging every 10 seconds lets
     * OkHttp fail a dead connection into onFailure.
     */
    private val HTTP_CLIENT =
        ApiController.httpClient.newBuilder().readTimeout(0, TimeUnit.SECONDS).pingInterval(10, TimeUnit.SECONDS)
            .build()
    /**
     * Touching this before initWith throws UninitializedPropertyAccessException.
     */
    private lateinit var powerManager: PowerManager
    private var wakeLock: PowerManager.WakeLock? = null
    private val wsListener = WSListener()
    private var ws: WebSocket? = null
    private val HANDLER = Handler(Looper.getMainLooper())
    fun initWith(application: Application) {
        powerManager = application.getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    @Synchronized
    fun scheduleReconnect() {
        with(HANDLER) {
            // Clears any pending delayed connect, so at most one is queued.
            removeCallbacksAndMessages(null)
            // Resets CONNECTED to false, so the delayed connectWs can pass its compare-and-set.
            disconnectWs()
            if (ConnectivityReceiver.isNetworkAvailable()) {
                DebugUtilObj.e(logTag, "scheduleReconnect postDelayed")
                postDelayed(
                    {
                        connectWs()
                    }, Random.nextLong(1000, 2000)
                )
            } else {
                DebugUtilObj.d(logTag, "network not available")
            }
        }
    }

    /**
     * Set as soon as a connect starts, before the socket opens, and cleared by disconnectWs.
     */
    private val CONNECTED = AtomicBoolean(false)
    @Synchronized
    fun connectWs() {
        // Returns silently when logged out or offline; nothing here retries later.
        if (!AppState.isLoggedIn || !ConnectivityReceiver.isNetworkAvailable()) return
        DebugUtilObj.e(
            logTag, "connect - status: $CONNECTED wss:socket.kiosk-service.example/ws/"
        )
        if (!CONNECTED.compareAndSet(false, true)) {
            return
        }
        // Held only while the request is built and handed to OkHttp, which connects
        // asynchronously.
        acquireWakeLock()
        with(HANDLER) {
            removeCallbacksAndMessages(null)

            val request =
                Request.Builder().url("wss:socket.kiosk-service.example/ws/").addHeader(
                    "session-key", AppState.sessionKey
                ).addHeader(
                    "s", SigUtilObj.signature
                ).addHeader(
                    "r", "{}"
                ).addHeader(
                    "uuid", SigUtilObj.uuid
                ).build()

            // Callbacks compare their socket with this field, so events from replaced sockets are
            // ignored.
            ws = HTTP_CLIENT.newWebSocket(request, wsListener)
            releaseWakeLock()
        }
    }

    @Synchronized
    fun disconnectWs() {
        DebugUtilObj.e(
            logTag, "disconnect - status: $CONNECTED"
        )
        if (!CONNECTED.compareAndSet(true, false)) {
            return
        }
        with(HANDLER) {
            removeCallbacksAndMessages(null)
            ws?.let {
                // Sends a normal-closure frame, then cancel drops the connection without waiting
                // for the close handshake.
                it.close(1000, null)
                it.cancel()
            }
            // Clearing the field makes late callbacks from this socket fail the webSocket == ws
            // check.
            ws = null
        }
    }

    @Synchronized
    private fun reconnect() {
        DebugUtilObj.e(
            logTag, "reconnect - status: $CONNECTED"
        )
        // When the flag is already false, the drop was an intentional disconnect. disconnectWs
        // then returns at its compare-and-set, so no reconnect follows.
        if (CONNECTED.get()) {
            scheduleReconnect()
        } else {
            disconnectWs()
        }
    }

    @Synchronized
    fun sendWsMessage(message: String, params: HashMap<String, Any>) {
        // Writes into the caller's map, overwriting any existing "time" or "message" keys. For
        // example, a timestamp of 12345 becomes the string "12345".
        params["time"] = String.format(Locale.US, "%d", AppState.timestampMillis)
        params["message"] = message

        // When not flagged connected, the message is dropped without error.
        if (CONNECTED.get()) {
            val json = ApiController.toJson(params)
            DebugUtilObj.d(
                logTag, "Send message: $json"
            )
            ws?.send(json)
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.release()
        wakeLock = null
    }

    private fun acquireWakeLock() {
        // Only one lock is kept. Because it is not reference-counted, a single release frees it,
        // and the timeout releases it if nothing else does.
        releaseWakeLock()
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Driver:$logTag")
        wakeLock?.let {
            it.setReferenceCounted(false)
            it.acquire(Constants.TIME_WAKELOCK)
        }
    }

    private class WSListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            DebugUtilObj.e(
                logTag,
                "Receiving message: $text ${webSocket} ${ws}"
            )
            // Only the current socket's messages are handled, and only while logged in. JSON parse
            // errors are caught and logged on the main thread.
            if (AppState.isLoggedIn && webSocket == ws) {
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        handleMessage(JSONObject(text))
                    } catch (e: Exception) {
                        DebugUtilObj.e(logTag, e)
                    }
                }
            }
        }

        /**
         * Binary frames are only logged.
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            DebugUtilObj.e(logTag, "Receiving bytes: ${bytes.hex()}")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket == ws) {
                DebugUtilObj.e(logTag, "onClosed $code reason: $reason")
                SocketWsApi.reconnect()
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // After the first of onClosing or onClosed calls reconnect, ws is null, so the second
            // callback is ignored.
            if (webSocket == ws) {
                DebugUtilObj.e(logTag, "onClosing $code reason: $reason")
                SocketWsApi.reconnect()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket == ws) {
                DebugUtilObj.e(logTag, t)
                SocketWsApi.reconnect()
            }
        }
    }

    internal fun handleMessage(jsonObj: JSONObject) {
        // A missing cmd yields "" and falls to the unknown-message log. orderFailed and queueError
        // both expire the order.
        when (jsonObj.optString("cmd", "")) {
            "payloadOffer" -> AppManager.newOffer(jsonObj)
            "orderFailed" -> AppManager.expireOrder()
            "queueError" -> AppManager.expireOrder()
            else -> DebugUtilObj.e(
                logTag, "Unknown message: $jsonObj"
            )
        }
    }
}
