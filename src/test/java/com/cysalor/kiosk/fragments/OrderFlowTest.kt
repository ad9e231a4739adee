package com.cysalor.kiosk.fragments

import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.KioskAppTest
import com.cysalor.kiosk.R
import com.cysalor.kiosk.errors.AppError
import com.cysalor.kiosk.settings.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.KioskHost

class OrderFlowTest : KioskAppTest() {

    private fun sent(message: String) = host.backend.received.filter { it.get("message").asString == message }

    // A call without a session logs out (USER shown); the splash screen logs in with the stored
    // id and password, keeps token and zone, clears USER and opens the order screen.
    @Test
    fun refusedCallLogsOutAndSplashLogsIn() {
        start(KioskHost(zoneId = 4))
        awaitScreen("orderFragment")
        val errors = mutableListOf<AppError?>()
        AppState.liveError.observeForever { errors += it }
        host.click(R.id.btn_0)
        host.awaitTrue { AppState.isLoggedIn && host.destination() == "orderFragment" }
        assertEquals(listOf(null, AppError.USER, null), errors)
        assertEquals(4, AppState.zoneId)
        assertTrue(AppState.sessionKey.isNotEmpty())
        assertNull(AppState.liveError.value)
    }

    // A refused login keeps the kiosk logged out on the splash screen.
    @Test
    fun refusedLoginStaysLoggedOut() {
        start(KioskHost())
        SettingsManager.password = "wrong"
        awaitScreen("orderFragment")
        host.click(R.id.btn_0)
        host.awaitTrue { "User Error" in host.texts() }
        host.step(3_500)
        host.step()
        assertEquals("splashFragment", host.destination())
        assertNull(AppState.liveUser.value)
        assertEquals(AppError.USER, AppState.liveError.value)
    }

    // A fare tap places the order, opens the search screen and sends processOrder; the
    // offer opens the print screen and prints the ticket; 6 s later the order screen is back.
    @Test
    fun fareTapOrdersAndPrintsOffer() {
        start(KioskHost())
        login()
        host.click(R.id.btn_1)
        awaitScreen("printFragment")
        val order = host.backend.orders.values.single()
        assertEquals(1, order.fare)
        assertEquals("${order.id}", sent("processOrder").single().get("order_id").asString)
        assertEquals("T07", text(R.id.call_sign))
        assertEquals("+40700000007", text(R.id.phone))
        val ticket = host.printer.lines()
        assertTrue(ticket.first().text == "STAR TAXI" && ticket.first().bold && ticket.first().align == 1)
        assertTrue(ticket.any { it.text.endsWith("T07") && it.align == 0 })
        assertEquals(1, host.printer.cuts())
        host.step(6000)
        awaitScreen("orderFragment")
    }

    // An offer with the printer not ready cancels the order and sets PRINTER.
    @Test
    fun offerWithoutReadyPrinterCancelsOrder() {
        start(KioskHost())
        login()
        host.printer.setPaperOut(true)
        host.click(R.id.btn_0)
        host.awaitTrue { host.backend.cancelled.isNotEmpty() }
        assertEquals(host.backend.orders.keys.single(), host.backend.cancelled.single())
        assertEquals(AppError.PRINTER, AppState.liveError.value)
        assertTrue(host.printer.lines().isEmpty())
    }

    // orderFailed opens the not-found screen; OK returns to the order screen.
    @Test
    fun orderFailedShowsNotFoundUntilOk() {
        start(KioskHost())
        host.backend.drivers.clear()
        login()
        host.click(R.id.btn_2)
        awaitScreen("notFoundFragment")
        host.click(R.id.btn_ok)
        awaitScreen("orderFragment")
    }

    // OK on the not-found screen drops its 3 s return, so an order placed at once stays.
    @Test
    fun okThenNewOrderKeepsIt() {
        start(KioskHost(zoneId = 0))
        login()
        host.click(R.id.btn_0)
        awaitScreen("searchFragment")
        host.step(30_100)
        awaitScreen("notFoundFragment")
        host.click(R.id.btn_ok)
        host.awaitTrue { "Standard" in host.texts() }
        host.click(R.id.btn_0)
        awaitScreen("searchFragment")
        host.step(3_000)
        assertEquals("searchFragment", host.destination())
    }

    // 30 s without an offer (zone 0 sends no processOrder) opens the not-found screen, which
    // returns to the order screen after 3 s.
    @Test
    fun noOfferIn30sShowsNotFoundThen3sBack() {
        start(KioskHost(zoneId = 0))
        login()
        host.click(R.id.btn_0)
        awaitScreen("searchFragment")
        host.step(29_000)
        assertEquals("searchFragment", host.destination())
        host.step(1_100)
        awaitScreen("notFoundFragment")
        host.step(3_000)
        awaitScreen("orderFragment")
        assertTrue(sent("processOrder").isEmpty())
    }
}
