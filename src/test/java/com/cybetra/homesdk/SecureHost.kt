package com.cybetra.homesdk

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** SdkHost with a token the device accepts, for jobs that talk to the device's service alone. */
abstract class SecureHost : SdkHost() {
    val token: String by lazy { device.issueOfflineToken() }

    /** Lets the device answer what was sent, and the SDK act on the answers, for jobs with no reply. */
    fun settle() = repeat(4) {
        device.serve()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
