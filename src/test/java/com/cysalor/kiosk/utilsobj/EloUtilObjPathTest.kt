/*
 * Runs the start path that ends with EloUtilObj holding the device's serial number. An SdkCloud
 * issues tokens, and a SecureDevice accepts only tokens that cloud issued. The loop keeps serving
 * the device and the main looper until EloUtilObj reports isCybeTra or ten seconds pass. The
 * private serialNo field is then read by reflection. The cloud is stopped in finally, even when
 * the wait or the assertion fails.
 */
package com.cysalor.kiosk.utilsobj

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.util.ReflectionHelpers
import stubs.cloud.SdkCloud
import stubs.device.SecureDevice

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class EloUtilObjPathTest {

    // At start (AppClass -> EloUtilObj) a client token from the SDK's cloud (56), with it
    // the device info (401), from that the serial number the device holds.
    @Test
    fun startEndsWithDeviceSerialNumber() {
        val cloud = SdkCloud().start()
        try {
            val app = RuntimeEnvironment.getApplication() as Application
            // cloud::issued is the check the device applies to each online token it is shown.
            // install hooks the device into the app.
            val device = SecureDevice("SN-4711-0815").acceptOnlineTokens(cloud::issued).install(app)
            val deadline = System.currentTimeMillis() + 10000
            // Each pass answers pending device requests and runs queued main-looper work. The loop
            // ends once isCybeTra turns true or after 10 000 ms, and the assertion then decides.
            while (!EloUtilObj.isCybeTra && System.currentTimeMillis() < deadline) {
                device.serve()
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            // On a timeout serialNo holds whatever EloUtilObj left there, and the comparison
            // fails.
            assertEquals("SN-4711-0815", ReflectionHelpers.getField<String>(EloUtilObj, "serialNo"))
        } finally {
            cloud.stop()
        }
    }
}
