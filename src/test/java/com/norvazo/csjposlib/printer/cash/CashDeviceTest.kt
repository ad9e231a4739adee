package com.norvazo.csjposlib.printer.cash

import com.norvazo.csjposlib.printer.PrinterConnector
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.cash.StandInCashChanger
import stubs.printer.StandInPrinter
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CashDeviceTest {
    private val printer = StandInPrinter("TP-100")
    private val changer = StandInCashChanger(20)
    private val statuses = Collections.synchronizedList(ArrayList<Int>())
    private val deposits = Collections.synchronizedList(ArrayList<Pair<Int, String>>())
    private var device: CashDevice? = null

    @After
    fun tearDown() {
        device?.disconnect()
        printer.close()
        changer.close()
    }

    /** Connects to the changer behind the LAN printer (tunnel) or on its own line at port. */
    private fun connect(port: Int = 0): CashDevice {
        val connector = PrinterConnector(0x40.toByte())
        if (port == 0) {
            changer.attachTo(printer)
            connector.connectLan("127.0.0.1", printer.startLan(0), 2000)
            connector.connection.tunneled = true
        } else {
            connector.connectLan("127.0.0.1", port, 2000)
        }
        val cash = CashDevice.getInstance(connector, 0)
        cash.setStatusListener { statuses.add(it) }
        cash.setDataListener { amount, counts -> deposits.add(amount to counts) }
        assertEquals(0, cash.connect())
        device = cash
        return cash
    }

    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 3000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(what())
    }

    /** The current and base counts the library reads from the changer. */
    private fun counts(cash: CashDevice): List<String> {
        val current = arrayOf("")
        val base = arrayOf("")
        val fed = BooleanArray(1)
        assertEquals(0, cash.readCashCounts(current, base, fed))
        return listOf(current[0], base[0])
    }

    private fun all(n: Int) = "1:$n,5:$n,10:$n,50:$n,100:$n,500:$n;1000:$n,2000:$n,5000:$n,10000:$n"

    // Connect: behind the printer and on a line of its own; the device's clock is set.
    @Test
    fun connectsBehindThePrinterAndOnItsOwnLine() {
        val cash = connect()
        await { statuses.contains(2001) }
        assertTrue(changer.clock().startsWith(SimpleDateFormat("yyyyMMdd").format(Date())))
        assertEquals(0, cash.timeSet("2601021530"))
        assertEquals("20260102153000", changer.clock())
        assertEquals(0, cash.disconnect())

        val direct = connect(changer.startLan(0))
        assertEquals(all(20), counts(direct)[0])
    }

    // Deposit: begin, the counts as cash comes in (DataListener and depositDataRead), fix, end.
    @Test
    fun takesADeposit() {
        val cash = connect()
        assertEquals(0, cash.beginDeposit())
        assertTrue(changer.insert(1000, 2))
        assertTrue(changer.insert(100, 3))
        val counted = "1:0,5:0,10:0,50:0,100:3,500:0;1000:2,2000:0,5000:0,10000:0"
        await { deposits.contains(2300 to counted) }
        val read = arrayOf("")
        assertEquals(0, cash.depositDataRead(read))
        assertEquals(counted, read[0])
        assertEquals(0, cash.fixDeposit())
        assertEquals(0, cash.endDeposit(1))
        assertEquals("1:20,5:20,10:20,50:20,100:23,500:20;1000:22,2000:20,5000:20,10000:20", counts(cash)[0])

        // A repaid deposit stays out of the stock.
        assertEquals(0, cash.beginDeposit())
        assertTrue(changer.insert(500, 1))
        assertEquals(0, cash.endDeposit(3))
        assertEquals("1:20,5:20,10:20,50:20,100:23,500:20;1000:22,2000:20,5000:20,10000:20", counts(cash)[0])
        // With no deposit open the changer refuses the end.
        assertEquals(1301, cash.endDeposit(1))
    }

    // Dispense: change for an amount, cash by counts; more than the stock holds is refused.
    @Test
    fun dispensesChangeAndCash() {
        val cash = connect()
        assertEquals(0, cash.dispenseChange(1660))
        assertEquals("1:20,5:20,10:19,50:19,100:19,500:19;1000:19,2000:20,5000:20,10000:20", counts(cash)[0])
        assertEquals(0, cash.dispenseCash("5:2;5000:1"))
        assertEquals("1:20,5:18,10:19,50:19,100:19,500:19;1000:19,2000:20,5000:19,10000:20", counts(cash)[0])
        assertEquals(1301, cash.dispenseCash("10000:21"))
        assertEquals(1301, cash.dispenseChange(999999))
    }

    // Cash counts: current counts and the base counts apart.
    @Test
    fun readsCashCounts() {
        val cash = connect()
        assertEquals(0, cash.dispenseCash("1:2;10000:1"))
        assertEquals(listOf(all(20).replace("1:20,", "1:18,").replace("10000:20", "10000:19"), all(20)), counts(cash))
    }

    // Collect: what is over the base, everything, given counts; other modes are illegal.
    @Test
    fun collects() {
        val cash = connect()
        assertEquals(0, cash.beginDeposit())
        assertTrue(changer.insert(1000, 5))
        assertTrue(changer.insert(10, 4))
        assertEquals(0, cash.endDeposit(2))
        assertEquals(0, cash.collect(4, 8))
        assertEquals(all(20), counts(cash)[0])
        assertEquals(0, cash.collectCount("100:5;1000:20"))
        assertEquals(all(20).replace("100:20", "100:15").replace("1000:20", "1000:0"), counts(cash)[0])
        assertEquals(1101, cash.collect(1, 0))
        assertEquals(0, cash.collect(3, 7))
        assertEquals(all(0), counts(cash)[0])
    }

    // Reset: a jam blocks the device's commands until a reset clears it.
    @Test
    fun resetClearsAJam() {
        val cash = connect()
        changer.jam()
        await { statuses.contains(31) }
        assertEquals(1305, cash.dispenseChange(10))
        assertEquals(0, cash.reset())
        await { statuses.contains(32) }
        assertEquals(0, cash.dispenseChange(10))
    }

    // Status events: each change once, in order (online, then a unit emptied, then refilled).
    @Test
    fun reportsStatusChanges() {
        val cash = connect()
        assertEquals(0, cash.dispenseCash("1:20"))
        await { statuses.contains(11) }
        assertEquals(0, cash.beginDeposit())
        assertTrue(changer.insert(1, 3))
        assertEquals(0, cash.endDeposit(2))
        await { statuses.contains(12) }
        assertEquals(listOf(2001, 11, 12), statuses.toList())
    }

    // A frame with a wrong BCC is NAKed, resent once after EOT, then given up; ENQ gets one byte.
    @Test
    fun badFramesAreResentThenRefused() {
        val cash = connect()
        val reply = arrayOf(ByteArray(0))
        assertEquals(1302, cash.sendCommand(byteArrayOf(2, 17, 72, 48, 48, 3, 91), reply))
        assertEquals(0, cash.sendCommand(byteArrayOf(2, 17, 72, 48, 48, 3, 90), reply))
        assertEquals(22, reply[0].size)
        assertEquals(0, cash.sendCommand(byteArrayOf(5), reply))
        assertArrayEquals(byteArrayOf(6), reply[0])
    }

    // Counts are "denomination:count" joined by "," and ";": anything else is illegal and pays nothing.
    @Test
    fun countsMustBeWellFormed() {
        val cash = connect()
        for (bad in listOf("", "1000", "1000:x", "3:1", "1000:1,1000:2", "1000:1000", "1000:1;")) {
            assertEquals(bad, 1101, cash.dispenseCash(bad))
        }
        assertEquals(1101, cash.collectCount("100:10000"))
        assertEquals(all(20), counts(cash)[0])
        assertEquals(0, cash.dispenseCash("100:1,5:2;1000:1,10:3"))
        assertEquals("1:20,5:18,10:17,50:20,100:19,500:20;1000:19,2000:20,5000:20,10000:20", counts(cash)[0])
    }
}
