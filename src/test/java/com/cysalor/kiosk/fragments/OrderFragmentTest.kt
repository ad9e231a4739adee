package com.cysalor.kiosk.fragments

import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.KioskBackendHost
import com.cysalor.kiosk.KioskBackendHost.await
import com.cysalor.kiosk.KioskBackendHost.awaitTrue
import com.cysalor.kiosk.settings.SettingsManager
import com.cysalor.kiosk.socket.SocketWsApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.KioskBackend

@RunWith(RobolectricTestRunner::class)
class OrderFragmentTest {
    private lateinit var backend: KioskBackend

    @Before
    fun start() {
        backend = KioskBackendHost.start(zoneId = 3)
        KioskBackendHost.login()
        KioskBackendHost.startService(backend)
    }

    @After
    fun stop() = KioskBackendHost.stop(backend)

    private fun sent(message: String) = backend.received.filter { it.get("message").asString == message }

    // K4: a fare tap places the order with its fare type; in zone 3 the socket sends processOrder.
    @Test
    fun fareTapPlacesOrderAndSendsProcessOrder() {
        KioskBackendHost.tapFare(2)
        val order = await { AppState.liveOrder.value }
        assertEquals(2, order.fare)
        assertEquals(2, backend.orders[order.id]!!.fare)
        val processOrder = await { sent("processOrder").firstOrNull() }
        assertEquals("${order.id}", processOrder.get("order_id").asString)
    }

    // K4: in zone 0 the order is placed but no processOrder goes out.
    @Test
    fun zoneZeroSendsNoProcessOrder() {
        backend.addKiosk("kiosk-0", "pass-0", 0)
        SettingsManager.userId = "kiosk-0"
        SettingsManager.password = "pass-0"
        AppState.liveUser.value = null
        KioskBackendHost.login()
        KioskBackendHost.tapFare(1)
        assertEquals(1, await { AppState.liveOrder.value }.fare)
        // A later message arrives after any processOrder the order sent.
        SocketWsApi.sendWsMessage("kioskStatus", hashMapOf("error" to ""))
        await { sent("kioskStatus").firstOrNull() }
        assertTrue(sent("processOrder").isEmpty())
    }

    // K5: an order without offer is cancelled through clients/respond-to-order.
    @Test
    fun cancelOrderRespondsToOrder() {
        KioskBackendHost.tapFare(0)
        val order = await { AppState.liveOrder.value }
        OrderFragment().cancelOrder(false)
        awaitTrue { order.id in backend.cancelled }
        assertTrue(AppState.isLoggedIn)
    }
}
