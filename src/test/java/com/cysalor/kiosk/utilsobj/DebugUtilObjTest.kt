package com.cysalor.kiosk.utilsobj

import android.app.Application
import com.cysalor.kiosk.BuildConfig
import com.cysalor.kiosk.settings.SettingsManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DebugUtilObjTest {

    // Debug builds log to logcat and to debug.log in the app's external files, which the
    // start resets once per build.
    @Test
    fun logLinesReachDebugLog() {
        val app = RuntimeEnvironment.getApplication() as Application
        val log = File(app.getExternalFilesDir(null), "debug.log")
        runBlocking { withTimeout(5000) { SettingsManager.store.data.first { it.buildTime == BuildConfig.BUILD_TIME_MILLIS } } }
        Thread.sleep(100) // the reset deletes the file right after storing the build time
        DebugUtilObj.e("Test", "kiosk log line")
        val deadline = System.currentTimeMillis() + 5000
        while (!(log.exists() && log.readText().contains("kiosk log line")) && System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        assertTrue(log.readText().lines().any { it.contains(" EE ") && it.endsWith("- kiosk log line") })
    }
}
