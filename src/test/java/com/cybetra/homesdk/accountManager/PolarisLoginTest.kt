/*
 * Runs the SDK's login and client-token requests with the device flagged as Polaris through a
 * secure setting. The first test drives a whole browser login. configureAuthManager must reply
 * before getEloAccessToken starts the login activity. That activity's serialized request goes to
 * the stub browser, and the redirect it returns becomes the result intent for setLoginResult. The
 * second test checks that a client token still comes when no server is selected.
 */
package com.cybetra.homesdk.accountManager

import android.app.Activity
import android.provider.Settings
import com.cybetra.homesdk.SdkHost
import com.cybetra.homesdk.cybetra.CybeTra
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.browser.Browser
import stubs.cloud.SdkCloud

@RunWith(RobolectricTestRunner::class)
class PolarisLoginTest : SdkHost() {

    // On Polaris: the server's configuration, the login page in the browser, the code traded
    // for the user's access token, which the cloud then verifies.
    @Test
    fun loginFlowGivesAccessToken() {
        // Both settings go in before any SDK call, so every call below runs with them in place.
        Settings.Secure.putString(app.contentResolver, "isPolaris", "true")
        Settings.Secure.putString(app.contentResolver, "elo_selected_server", AccountManager.KEY_SERVER_PRODUCTION_POLARIS)
        cloud.user("driver@kiosk.example", "secret-1", "user-7", "org-3")
        Browser.install(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val replies = Replies()
        CybeTra.instance.configureAuthManager(activity, replies)
        assertEquals(AccountManager.SETUP_OAUTH, replies.next().first)

        // The e-mail and password are empty because on this path the token comes from the browser
        // login, so the call only starts the login activity checked next.
        CybeTra.instance.getEloAccessToken(activity, "", "", replies)
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AccountManager.REQUEST_AUTH_LOGIN, login.requestCode)
        // the browser's side: the login page of the request, the redirect with the code
        val request = AuthorizationRequest.jsonDeserialize(login.intent.getStringExtra("authRequest")!!)
        val redirect = Browser.login(request.toUri(), "driver@kiosk.example", "secret-1")
        // The AppAuth builder parses the redirect into a response tied to the same request, and
        // toIntent wraps it as an activity result would carry it.
        val result = AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent()

        CybeTra.instance.setLoginResult(activity, result, replies)
        val (code, token) = replies.next()
        assertEquals(AccountManager.ACCESS_TOKEN_VALID, code)
        assertTrue(cloud.issued(token))
        // Verifying through the SDK shows the cloud accepts the token, not only that it issued it.
        CybeTra.instance.verifyEloToken(app, token, replies)
        assertEquals(AccountManager.TOKEN_VERIFY_SUCCESS to "TOKEN VERIFIED", replies.next())
    }

    // On Polaris with no server chosen: the production servers give the client token.
    @Test
    fun clientTokenWithoutSelectedServer() {
        Settings.Secure.putString(app.contentResolver, "isPolaris", "true")
        val replies = Replies()
        CybeTra.instance.getEloOAuthToken(app, SdkCloud.CLIENT_ID, SdkCloud.CLIENT_SECRET, replies)
        val (code, token) = replies.next()
        assertEquals(AccountManager.OAUTH_TOKEN_VALID, code)
        assertTrue(cloud.issued(token))
    }
}
