// The host's part of starting the kiosk app under Robolectric (the app's host here): it gives the
// device the state a kiosk has in the field (this app as device owner, a network up, a USB printer
// of a listed vendor attached, the user id and password stored as the CONFIG command stores them),
// starts the stand-ins (kiosk backend, SDK cloud, the device's secure service), lets the host create
// AppClass from the manifest (AppClass starts MainActivity itself), then prints the screen shown
// (destination and visible texts) each time it changes and what the printer received, for the
// seconds given, and writes a PNG of the last screen. Started by the README's start command:
//   mvn -q test -Dtest=KioskLauncher -Dkiosk.seconds=60 [-Dkiosk.vendor=7568] [-Dkiosk.fare=0]
// kiosk.fare taps that fare button each time the order screen comes up, kiosk.taps times (2).
package stubs

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.cysalor.kiosk.R
import com.cysalor.kiosk.settings.SettingsManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowNetwork
import stubs.backend.KioskBackend
import stubs.cloud.SdkCloud
import stubs.device.ProvisionedDevicePolicy
import stubs.device.SecureDevice
import stubs.printer.StandInPrinter
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class KioskLauncher {

    @Test
    fun run() {
        val seconds = System.getProperty("kiosk.seconds", "30").toLong()
        val vendor = System.getProperty("kiosk.vendor", "10473").toInt()
        val fare = System.getProperty("kiosk.fare")?.toInt()
        var taps = System.getProperty("kiosk.taps", "2").toInt()

        // Stand-ins that the app reaches over the network, up before it starts.
        val backend = KioskBackend().apply { addKiosk("kiosk-1", "kiosk-password", 1) }.start()
        val cloud = SdkCloud().start()
        // This app as device owner, before AppClass applies its policies.
        ProvisionedDevicePolicy.provision(
            ComponentName("com.cysalor.kiosk", "com.cysalor.kiosk.receivers.KioskAdminReceiver"))

        val app = RuntimeEnvironment.getApplication() as Application
        val device = SecureDevice("SN-4711-0815").acceptOnlineTokens(cloud::issued).install(app)
        val printer = StandInPrinter("kiosk printer").also { it.attachUsb(app, vendor) }
        SettingsManager.userId = "kiosk-1"
        SettingsManager.password = "kiosk-password"
        // The network is up: the host tells the callbacks AppClass registered.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // A kiosk has been up a while (the app's order windows count on the clock since boot).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))

        var activity: ActivityController<out Activity>? = null
        var shown = ""
        var shownFragment: Any? = null
        var printed = ""
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // The host starts what the app asks it to start.
            shadowOf(app).nextStartedActivity?.let { intent ->
                val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                activity = Robolectric.buildActivity(cls, intent).setup()
                    .also { println("[host] activity ${intent.component!!.shortClassName}") }
            }
            shadowOf(app).nextStartedService?.let { intent ->
                val cls = Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java)
                Robolectric.buildService(cls, intent).create().startCommand(0, 1)
                println("[host] service ${intent.component!!.shortClassName}")
            }
            device.serve()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)

            val screen = activity?.get()?.let { describe(it) } ?: ""
            val fragment = activity?.get()?.let { navHost(it)?.childFragmentManager?.primaryNavigationFragment }
            if (screen != shown || fragment !== shownFragment) {
                shownFragment = fragment
                if (fare != null && taps > 0 && screen.startsWith("orderFragment")) {
                    activity?.get()?.findViewById<View>(fareButton(fare))?.performClick()
                    taps--
                    println("[host] tap on fare $fare")
                }
                shown = screen
                println("[screen] $screen")
            }
            val text = printer.text()
            if (text != printed) { println("[printer] ${text.removePrefix(printed)}"); printed = text }
        }
        activity?.get()?.let { savePng(it, File(System.getProperty("kiosk.png", "target/kiosk-screen.png"))) }
        device.uninstall()
        cloud.stop()
        backend.stop()
        ProvisionedDevicePolicy.provision(null)
    }

    private fun fareButton(fare: Int) = when (fare) { 1 -> R.id.btn_1; 2 -> R.id.btn_2; else -> R.id.btn_0 }

    private fun navHost(activity: Activity) = (activity as? FragmentActivity)?.supportFragmentManager
        ?.findFragmentById(R.id.main_content) as? NavHostFragment

    /** The destination of the nav host and the texts on screen (the clock left out). */
    private fun describe(activity: Activity): String {
        val destination = navHost(activity)?.navController?.currentDestination?.id
            ?.let { activity.resources.getResourceEntryName(it) } ?: activity.javaClass.simpleName
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown || v.id == R.id.time) return
            if (v is TextView && v.text.isNotBlank()) texts += v.text.toString().trim()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return "$destination: " + texts.joinToString(" | ")
    }

    private fun savePng(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[host] screen written to ${file.absolutePath}")
    }
}
