package com.cysalor.kiosk

import android.net.ConnectivityManager
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import com.cysalor.kiosk.api.ApiController
import com.cysalor.kiosk.api.kiosk.ApiResponseCallback
import com.cysalor.kiosk.api.kiosk.requests.AuthRequest
import com.cysalor.kiosk.errors.AppError
import com.cysalor.kiosk.fragments.OrderFragment
import com.cysalor.kiosk.services.ForegroundService
import com.cysalor.kiosk.settings.SettingsManager
import com.cysalor.kiosk.socket.SocketWsApi
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.backend.KioskBackend

/** The app as AppClass starts it, on the backend stand-in, with the main Looper run. */
object KioskBackendHost {
    const val USER_ID = "kiosk-1"
    const val PASSWORD = "pass-1"

    fun start(zoneId: Int = 3): KioskBackend {
        val backend = KioskBackend().apply { addKiosk(USER_ID, PASSWORD, zoneId) }.start()
        val app = RuntimeEnvironment.getApplication()
        SettingsManager.userId = USER_ID
        SettingsManager.password = PASSWORD
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        AppState.liveError.value = AppError.USER
        // A device has been up a while: an order's 30 s window counts from boot once expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        return backend
    }

    fun stop(backend: KioskBackend) {
        SocketWsApi.disconnectWs()
        AppState.liveUser.value = null
        AppState.liveOrder.value = null
        AppState.liveError.value = AppError.CONNECTION
        backend.stop()
    }

    /** SplashFragment.checkUser's call (the splash screen is not in the build yet). */
    fun checkUser() {
        ApiController.api.postAuth(AuthRequest(SettingsManager.userId, SettingsManager.password))
            .enqueue(ApiResponseCallback { newUser ->
                AppState.liveUser.value = newUser
                AppManager.clearError(AppError.USER)
            })
    }

    fun login() {
        checkUser()
        await { AppState.liveUser.value }
    }

    /** The foreground service, started as OrderFragment starts it; it opens the socket. */
    fun startService(backend: KioskBackend) {
        Robolectric.buildService(ForegroundService::class.java).create().startCommand(0, 1)
        awaitTrue { backend.sockets.isNotEmpty() }
    }

    /** A tap on the order screen's fare button (btn0, btn1, btn2). */
    fun tapFare(fare: Int) {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Kiosk2)
        val root = OrderFragment().onCreateView(LayoutInflater.from(context), null, null)!!
        root.findViewById<View>(listOf(R.id.btn_0, R.id.btn_1, R.id.btn_2)[fare])!!.performClick()
    }

    /** Runs the main Looper (advancing its clock by [stepMs]) until [what] gives a value. */
    fun <T : Any> await(stepMs: Long = 0, what: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "no reply in 5 s" }
            Thread.sleep(10)
        }
    }

    fun awaitTrue(stepMs: Long = 0, what: () -> Boolean) = await(stepMs) { what().takeIf { it } }
}
