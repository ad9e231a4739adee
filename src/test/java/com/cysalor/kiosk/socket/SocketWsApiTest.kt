package com.cysalor.kiosk.socket

import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.KioskBackendHost
import com.cysalor.kiosk.KioskBackendHost.await
import com.cysalor.kiosk.KioskBackendHost.awaitTrue
import com.cysalor.kiosk.fragments.OrderFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.KioskBackend

@RunWith(RobolectricTestRunner::class)
class SocketWsApiTest {
    private lateinit var backend: KioskBackend

    @Before
    fun start() {
        backend = KioskBackendHost.start(zoneId = 3)
        backend.clockOffsetMillis = 3_600_000 // the server's clock is an hour ahead
        KioskBackendHost.login()
        KioskBackendHost.startService(backend)
    }

    @After
    fun stop() = KioskBackendHost.stop(backend)

    // K5: processOrder brings the first free driver's payloadOffer to the current order.
    @Test
    fun offerReachesCurrentOrder() {
        KioskBackendHost.tapFare(1)
        val offer = await { AppState.liveOrder.value?.offer }
        val order = AppState.liveOrder.value!!
        assertEquals(order.id, offer.orderId)
        assertEquals(7, offer.driverId)
        assertEquals("T07", offer.callSign)
        assertEquals("3.49", offer.fare)
        assertFalse(order.isExpired())
    }

    // K5, K6: no free driver (the only one holds an offer) sends orderFailed; processOrder for a
    // cancelled order sends queueError; each expires the current order.
    @Test
    fun orderFailedAndQueueErrorExpireOrder() {
        backend.drivers.removeIf { it.id != 7 }
        KioskBackendHost.tapFare(0)
        val offered = await { AppState.liveOrder.value?.offer }
        KioskBackendHost.tapFare(0)
        val failed = await { AppState.liveOrder.value?.takeIf { it.id != offered.orderId && it.isExpired() } }

        OrderFragment().cancelOrder(false)
        awaitTrue { failed.id in backend.cancelled }
        failed.initTime()
        SocketWsApi.sendWsMessage("processOrder", hashMapOf("order_id" to "${failed.id}"))
        awaitTrue { failed.isExpired() }
    }

    // K7: the service's socket carries the session-key, comes back after the server drops it, and
    // stamps messages with the server's time (from the Date header of the API's replies).
    @Test
    fun socketReconnectsAndSendsServerTime() {
        assertEquals(listOf(AppState.sessionKey), backend.socketKeys)
        backend.dropSockets()
        awaitTrue(stepMs = 500) { backend.socketKeys.size == 2 && backend.sockets.isNotEmpty() }
        SocketWsApi.sendWsMessage("kioskStatus", hashMapOf("error" to "PRINTER"))
        val status = await { backend.kioskStatuses().firstOrNull() }
        assertEquals("PRINTER", status.get("error").asString)
        val serverTime = System.currentTimeMillis() + 3_600_000.0
        assertEquals(serverTime, status.get("time").asString.toDouble(), 3000.0)
    }
}
