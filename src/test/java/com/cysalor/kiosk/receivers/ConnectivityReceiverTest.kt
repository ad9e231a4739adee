/*
 * Calls every network callback the app registered with ConnectivityManager directly, playing the
 * system's part, and checks the error in AppState and the service that gets started. A logged-in
 * user is set before the callbacks fire. The After step clears that user so it does not leak into
 * other tests.
 */
package com.cysalor.kiosk.receivers

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.errors.AppError
import com.cysalor.kiosk.models.User
import com.cysalor.kiosk.services.ForegroundService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ConnectivityReceiverTest {

    @After
    fun logout() {
        AppState.liveUser.value = null
    }

    // The network lost sets CONNECTION; regained, it clears it and starts the service.
    @Test
    fun lostSetsConnectionRegainedClearsItAndStartsService() {
        val app = RuntimeEnvironment.getApplication() as Application
        // These are the callbacks the app registered when it started. Calling them reports a
        // network change as the system would.
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val network = ShadowNetwork.newInstance(7)
        // The service start checked below is expected with this logged-in user present.
        AppState.liveUser.value = User("token", 1)

        callbacks.forEach { it.onAvailable(network) }
        // Idling runs anything the callbacks posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(AppState.liveError.value)
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // The same network object is reported lost, so the error must switch from null to
        // CONNECTION.
        callbacks.forEach { it.onLost(network) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppError.CONNECTION, AppState.liveError.value)
    }
}
