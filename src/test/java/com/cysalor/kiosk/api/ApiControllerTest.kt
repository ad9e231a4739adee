package com.cysalor.kiosk.api

import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.KioskBackendHost
import com.cysalor.kiosk.KioskBackendHost.awaitTrue
import com.cysalor.kiosk.errors.AppError
import com.cysalor.kiosk.settings.SettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.KioskBackend

@RunWith(RobolectricTestRunner::class)
class ApiControllerTest {
    private lateinit var backend: KioskBackend

    @Before
    fun start() {
        backend = KioskBackendHost.start(zoneId = 3)
    }

    @After
    fun stop() = KioskBackendHost.stop(backend)

    // K3: the stored id/password log in; the token and zone are kept and USER clears.
    @Test
    fun loginKeepsTokenAndZone() {
        KioskBackendHost.login()
        assertEquals(3, AppState.zoneId)
        assertTrue(AppState.sessionKey.isNotEmpty())
        assertNull(AppState.liveError.value)
    }

    // K3: a refused login (status false) and a failed call both log out and set USER.
    @Test
    fun refusedOrFailedLoginLogsOut() {
        SettingsManager.password = "wrong"
        AppState.liveError.value = null
        KioskBackendHost.checkUser()
        awaitTrue { AppState.liveError.value == AppError.USER }
        assertNull(AppState.liveUser.value)

        SettingsManager.password = KioskBackendHost.PASSWORD
        backend.stop()
        AppState.liveError.value = null
        KioskBackendHost.checkUser()
        awaitTrue { AppState.liveError.value == AppError.USER }
        assertNull(AppState.liveUser.value)
    }
}
