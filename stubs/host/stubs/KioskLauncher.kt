// The start of the kiosk app under Robolectric (its host here), the README's start command:
//   mvn -q test -Dtest=KioskLauncher -Dkiosk.seconds=60 [-Dkiosk.vendor=10473] [-Dkiosk.fare=0]
// KioskHost gives the device a kiosk's state and starts the stand-ins, the host creates AppClass
// (which starts MainActivity); then this prints the screen shown (destination and visible texts)
// each time it changes and what the printer received, for kiosk.seconds, and writes a PNG of the
// last screen (kiosk.png). kiosk.fare taps that fare button 2 s after the order screen comes up,
// kiosk.taps times (2), as a customer would. kiosk.vendor=0 attaches no printer, kiosk.owner=false
// leaves the app without device owner.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.cysalor.kiosk.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class KioskLauncher {

    @Test
    fun run() {
        val seconds = System.getProperty("kiosk.seconds", "30").toLong()
        val fare = System.getProperty("kiosk.fare")?.toInt()
        var taps = System.getProperty("kiosk.taps", "2").toInt()
        val vendor = System.getProperty("kiosk.vendor", "10473").toInt()
        val owner = System.getProperty("kiosk.owner", "true").toBoolean()
        val host = KioskHost(deviceOwner = owner, printerVendor = vendor.takeIf { it != 0 }).start()

        var shown = ""
        var shownFragment: Any? = null
        var tapAt = Long.MAX_VALUE
        var printedLines = 0
        var printedEvents = 0
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            val screen = "${host.destination()}: " + host.texts().joinToString(" | ")
            val fragment = host.navHost()?.childFragmentManager?.primaryNavigationFragment
            if (screen != shown || fragment !== shownFragment) {
                shown = screen
                shownFragment = fragment
                println("[screen] $screen")
                tapAt = if (fare != null && taps > 0 && host.destination() == "orderFragment")
                    System.currentTimeMillis() + 2000 else Long.MAX_VALUE
            }
            if (System.currentTimeMillis() >= tapAt) {
                host.click(listOf(R.id.btn_0, R.id.btn_1, R.id.btn_2)[fare!!])
                taps--
                tapAt = Long.MAX_VALUE
                println("[host] tap on fare $fare")
            }
            host.printer.lines().drop(printedLines).forEach { println("[printer] $it"); printedLines++ }
            host.printer.events().drop(printedEvents).forEach { println("[printer] $it"); printedEvents++ }
            host.step()
            Thread.sleep(50)
        }
        host.activity?.let { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(System.getProperty("kiosk.png", "target/kiosk-screen.png"))
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[host] last screen written to ${file.absolutePath}")
        }
        host.stop()
    }
}
