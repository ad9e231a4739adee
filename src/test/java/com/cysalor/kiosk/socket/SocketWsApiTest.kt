package com.cysalor.kiosk.socket

import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.KioskAppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.KioskHost

class SocketWsApiTest : KioskAppTest() {

    // While logged in and online, the service keeps the websocket open with the session key,
    // reconnects when it drops, and sends kioskStatus for each splash error in the server's time.
    @Test
    fun socketReconnectsAndReportsStatusInServerTime() {
        start(KioskHost())
        host.backend.clockOffsetMillis = 3_600_000 // the server's clock is an hour ahead
        login()
        assertEquals(listOf(AppState.sessionKey), host.backend.socketKeys)
        host.backend.dropSockets()
        host.awaitTrue { host.backend.socketKeys.size == 2 && host.backend.sockets.isNotEmpty() }

        host.networkDown()
        val down = host.await { host.backend.kioskStatuses().lastOrNull()?.takeIf { it.get("error").asString == "CONNECTION" } }
        assertEquals(System.currentTimeMillis() + 3_600_000.0, down.get("time").asString.toDouble(), 5000.0)
        host.networkUp()
        host.awaitTrue { host.backend.kioskStatuses().last().get("error").asString == "" }
        host.awaitTrue { host.destination() == "orderFragment" }
    }
}
