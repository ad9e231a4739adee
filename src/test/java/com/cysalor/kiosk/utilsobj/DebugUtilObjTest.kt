package com.cysalor.kiosk.utilsobj

import android.app.Application
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DebugUtilObjTest {

    // K15: debug builds log to logcat and to debug.log in the app's external files.
    @Test
    fun logLinesReachDebugLog() {
        val app = RuntimeEnvironment.getApplication() as Application
        val log = File(app.getExternalFilesDir(null), "debug.log")
        Thread.sleep(500) // the once-per-build reset runs in the background
        DebugUtilObj.e("Test", "kiosk log line")
        val deadline = System.currentTimeMillis() + 5000
        while (!(log.exists() && log.readText().contains("kiosk log line")) && System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        assertTrue(log.readText().contains("EE"))
        assertTrue(log.readText().contains("- kiosk log line"))
    }
}
