package com.cybetra.homesdk

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.cybetra.homesdk.cybetra.CybeTra
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.cloud.SdkCloud
import stubs.device.SecureDevice

/** The SDK's hosts for a test: the cloud and the device's secure service app, and the replies. */
abstract class SdkHost {
    lateinit var app: Application
    lateinit var cloud: SdkCloud
    lateinit var device: SecureDevice

    @Before
    fun startHosts() {
        app = RuntimeEnvironment.getApplication()
        cloud = SdkCloud().start()
        device = SecureDevice("SN-4711-0815").acceptOnlineTokens(cloud::issued).install(app)
    }

    @After
    fun stopHosts() {
        device.uninstall()
        cloud.stop()
    }

    /** An OAuth client token from the cloud, as EloUtilObj gets it. */
    fun clientToken(): String {
        val replies = Replies()
        CybeTra.instance.getEloOAuthToken(app, SdkCloud.CLIENT_ID, SdkCloud.CLIENT_SECRET, replies)
        return replies.next().second
    }

    /** Collects the SDK's replies: (what, the text under "" + what). */
    inner class Replies : Handler(Looper.getMainLooper()) {
        private val got = mutableListOf<Pair<Int, String>>()

        override fun handleMessage(msg: Message) {
            got += msg.what to msg.data.getString("${msg.what}", "")
        }

        /** The next reply, running the main looper and the device until it comes. */
        fun next(): Pair<Int, String> {
            val deadline = System.currentTimeMillis() + 10000
            while (got.isEmpty()) {
                device.serve()
                shadowOf(Looper.getMainLooper()).idle()
                if (System.currentTimeMillis() > deadline) fail("no reply from the SDK")
                Thread.sleep(5)
            }
            return got.removeAt(0)
        }
    }
}
