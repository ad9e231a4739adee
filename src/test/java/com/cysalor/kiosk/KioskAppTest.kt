package com.cysalor.kiosk

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import stubs.KioskHost

/** The app started on its host and stand-ins; a test starts [host] in the state it needs. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
abstract class KioskAppTest {
    lateinit var host: KioskHost

    @After
    fun stopHost() = host.stop()

    fun start(host: KioskHost) {
        this.host = host.start()
    }

    fun awaitScreen(destination: String, seconds: Long = 10) = host.awaitTrue(seconds) { host.destination() == destination }

    fun text(id: Int) = host.activity!!.findViewById<android.widget.TextView>(id)!!.text.toString()

    /** The first order without a session is refused; the splash screen then logs in. */
    fun login() {
        awaitScreen("orderFragment")
        host.click(R.id.btn_0)
        host.awaitTrue { AppState.isLoggedIn && host.destination() == "orderFragment" }
        host.awaitTrue { host.backend.sockets.isNotEmpty() }
    }
}
