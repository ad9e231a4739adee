// The host's part of running the kiosk app under Robolectric (the app's host here), for the
// launcher and the tests: it gives the device the state a kiosk has in the field (this app as
// device owner, a network up, a USB printer of a listed vendor attached, the user id and password
// stored as the CONFIG command stores them), starts the stand-ins (kiosk backend, SDK cloud, the
// device's secure service), lets Robolectric create AppClass from the manifest, and then does what
// Android does for the app: it starts the activities and services the app asks for and runs the
// main looper on a clock that follows the real one. A class using it runs with
// @LazyApplication(LazyLoad.ON), so that the device is provisioned before the app starts.
package stubs

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.R
import com.cysalor.kiosk.errors.AppError
import com.cysalor.kiosk.settings.SettingsManager
import com.cysalor.kiosk.socket.SocketWsApi
import com.jakewharton.processphoenix.ProcessPhoenix
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import stubs.backend.KioskBackend
import stubs.cloud.SdkCloud
import stubs.device.DeviceOwners
import stubs.device.SecureDevice
import stubs.printer.StandInPrinter
import java.time.Duration

class KioskHost(
    private val deviceOwner: Boolean = true,
    private val printerVendor: Int? = 10473,
    private val network: Boolean = true,
    zoneId: Int = 1,
) {
    companion object {
        const val USER_ID = "kiosk-1"
        const val PASSWORD = "kiosk-password"
        const val SERIAL_NO = "SN-4711-0815"
        val OWNER = ComponentName("com.cysalor.kiosk", "com.cysalor.kiosk.receivers.KioskAdminReceiver")
    }

    val backend = KioskBackend().apply { addKiosk(USER_ID, PASSWORD, zoneId) }
    val cloud = SdkCloud()
    val printer = StandInPrinter("kiosk printer")
    lateinit var app: Application
    lateinit var device: SecureDevice
    private var controller: ActivityController<out Activity>? = null
    private val networkId = ShadowNetwork.newInstance(1)

    val activity: Activity? get() = controller?.get()

    fun start(): KioskHost {
        backend.start()
        cloud.start()
        if (deviceOwner) DeviceOwners.provision(OWNER)
        app = RuntimeEnvironment.getApplication()
        device = SecureDevice(SERIAL_NO).acceptOnlineTokens(cloud::issued).install(app)
        printerVendor?.let { printer.attachUsb(app, it) }
        SettingsManager.userId = USER_ID
        SettingsManager.password = PASSWORD
        // A kiosk has been up a while (the app's order windows count on the clock since boot).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        step()
        // As after a kiosk's boot, the network comes up once the app has started.
        if (network) networkUp()
        return this
    }

    /** The network comes up: the callbacks the app registered hear of it, as on a device. */
    fun networkUp() = callbacks().forEach { it.onAvailable(networkId) }

    fun networkDown() = callbacks().forEach { it.onLost(networkId) }

    private fun callbacks() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks

    /** Starts what the app asked for, lets the device service answer, runs [ms] of main looper. */
    fun step(ms: Long = 50) {
        val started = shadowOf(app).nextStartedActivity
        if (started != null) {
            val name = started.component?.className
            if (name == ProcessPhoenix::class.java.name) {
                println("[host] restart requested")
            } else if (name != null && name.startsWith("com.cysalor.kiosk")) {
                controller?.pause()?.stop()?.destroy()
                controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), started).setup()
            } else {
                println("[host] activity of another app: ${started.component ?: started.action}")
            }
        }
        shadowOf(app).nextStartedService?.let { intent ->
            val name = intent.component?.className ?: return@let
            Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().startCommand(0, 1)
        }
        device.serve()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Runs the host (its clock following the real one) until [what] gives a value. */
    fun <T : Any> await(seconds: Long = 10, what: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "not within $seconds s: on ${destination()}" }
            step()
            Thread.sleep(50)
        }
    }

    fun awaitTrue(seconds: Long = 10, what: () -> Boolean) = await(seconds) { what().takeIf { it } }

    fun navHost() = (activity as? FragmentActivity)?.supportFragmentManager
        ?.findFragmentById(R.id.main_content) as? NavHostFragment

    /** The screen shown: the name of the nav host's destination. */
    fun destination(): String? = navHost()?.navController?.currentDestination?.id
        ?.let { app.resources.getResourceEntryName(it) }

    /** The texts shown, the clock left out. */
    fun texts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown || v.id == R.id.time) return
            if (v is TextView && v.text.isNotBlank()) texts += v.text.toString().trim()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        activity?.let { walk(it.window.decorView) }
        return texts
    }

    /** The screen goes off and on again: the activity pauses and resumes. */
    fun screenOffOn() {
        controller?.pause()?.resume()
    }

    fun click(id: Int) = activity!!.findViewById<View>(id)!!.performClick()

    /** Stops the stand-ins and leaves the app's process state as a new process finds it. */
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        if (network) networkDown()
        SocketWsApi.disconnectWs()
        AppState.liveUser.value = null
        AppState.liveOrder.value = null
        AppState.liveError.value = AppError.CONNECTION
        AppState.liveShouldExit.value = false
        device.uninstall()
        cloud.stop()
        backend.stop()
        DeviceOwners.provision(null)
    }
}
