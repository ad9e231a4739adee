// Stand-in for the device's trust in the kiosk backend's certificate: before Robolectric sets up
// each test's (or the launcher's) application, the JVM's trust store names the certificate of
// KioskBackend, so the app's OkHttpClient trusts it however early the app first uses TLS.
package stubs.backend

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class BackendTrust : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = KioskBackend.trust()
}
