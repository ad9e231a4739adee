/*
 * Checks getEloOAuthToken, which answers through a Replies handler as (code, text) pairs. The
 * right client id and secret yield OAUTH_TOKEN_VALID with a token the stub cloud confirms it
 * issued. A wrong secret yields OAUTH_TOKEN_INVALID with a fixed failure text. With the Polaris
 * flag and the staging server selected in secure settings, the same credentials still yield a
 * valid issued token.
 */
package com.cybetra.homesdk.cybetra

import android.provider.Settings
import com.cybetra.homesdk.SdkHost
import com.cybetra.homesdk.accountManager.AccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.cloud.SdkCloud

@RunWith(RobolectricTestRunner::class)
class CybeTraTest : SdkHost() {

    // The client id and secret get an OAuth client token from the cloud.
    @Test
    fun clientTokenForClientSecret() {
        val replies = Replies()
        CybeTra.instance.getEloOAuthToken(app, SdkCloud.CLIENT_ID, SdkCloud.CLIENT_SECRET, replies)
        val (code, token) = replies.next()
        assertEquals(AccountManager.OAUTH_TOKEN_VALID, code)
        assertTrue(cloud.issued(token))
    }

    @Test
    fun wrongSecretGetsNoToken() {
        val replies = Replies()
        // Only the secret differs from the passing case, so the failure rests on the secret alone.
        CybeTra.instance.getEloOAuthToken(app, SdkCloud.CLIENT_ID, "guessed", replies)
        assertEquals(AccountManager.OAUTH_TOKEN_INVALID to "OAUTH TOKEN FAILURE", replies.next())
    }

    // On Polaris: the selected server's asset, the device-auth headers of the GET.
    @Test
    fun polarisClientToken() {
        Settings.Secure.putString(app.contentResolver, "isPolaris", "true")
        Settings.Secure.putString(app.contentResolver, "elo_selected_server", AccountManager.KEY_SERVER_STAGING_POLARIS)
        val replies = Replies()
        CybeTra.instance.getEloOAuthToken(app, SdkCloud.CLIENT_ID, SdkCloud.CLIENT_SECRET, replies)
        val (code, token) = replies.next()
        assertEquals(AccountManager.OAUTH_TOKEN_VALID, code)
        assertTrue(cloud.issued(token))
    }
}
