package com.cybetra.homesdk.accountManager

import com.cybetra.homesdk.SdkHost
import com.cybetra.homesdk.consts.Consts
import com.cybetra.homesdk.cybetra.CybeTra
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.cloud.SdkCloud
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AccountManagerTest : SdkHost() {

    // The user's e-mail and password get a user access token; a wrong password none.
    @Test
    fun userAccessToken() {
        cloud.user("driver@kiosk.example", "pass/word\"1", "user-7", "org-3")
        val replies = Replies()
        CybeTra.instance.getEloAccessToken(app, "driver@kiosk.example", "pass/word\"1", replies)
        val (code, token) = replies.next()
        assertEquals(AccountManager.ACCESS_TOKEN_VALID, code)
        assertTrue(cloud.issued(token))

        CybeTra.instance.getEloAccessToken(app, "driver@kiosk.example", "guessed", replies)
        assertEquals(35, replies.next().first)
    }

    // A reply that does not report success holds no token.
    @Test
    fun clientTokenReplyWithoutSuccessIsInvalid() {
        cloud.route("/v1/clients/paused/token") { reply ->
            reply.sendResponseHeaders(200, 0)
            reply.responseBody.use { it.write("{\"success\":false}".toByteArray()) }
        }
        val replies = Replies()
        CybeTra.instance.getEloOAuthToken(app, "paused", "secret", replies)
        assertEquals(AccountManager.OAUTH_TOKEN_INVALID to "OAUTH TOKEN FAILURE", replies.next())
    }

    // Online: the cloud verifies the token it issued, for the user and organisation it names.
    @Test
    fun verifiesOnlineToken() {
        val replies = Replies()
        CybeTra.instance.verifyEloToken(app, clientToken(), replies)
        assertEquals(AccountManager.TOKEN_VERIFY_SUCCESS to "TOKEN VERIFIED", replies.next())
    }

    // Offline: the device's service checks a token that holds the offline magic.
    @Test
    fun verifiesOfflineTokenOnDevice() {
        val replies = Replies()
        CybeTra.instance.verifyEloToken(app, device.issueOfflineToken(), replies)
        assertEquals(AccountManager.TOKEN_VERIFY_SUCCESS to "TOKEN VERIFIED", replies.next())

        CybeTra.instance.verifyEloToken(app, stubs.device.SecureDevice.OFFLINE_TOKEN_MAGIC + "forged", replies)
        assertEquals(AccountManager.TOKEN_VERIFY_FAIL to "Token verification error", replies.next())
    }

    // Tokens the cloud did not issue, and ones that are no JWT, are refused.
    @Test
    fun refusesForeignTokens() {
        val replies = Replies()
        val parts = clientToken().split(".")
        val claims = String(Base64.getUrlDecoder().decode(parts[1])).replace("\"jti\":\"", "\"jti\":\"x")
        val forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + "." + parts[2]
        CybeTra.instance.verifyEloToken(app, forged, replies)
        val (code, text) = replies.next()
        assertEquals(35, code)
        assertTrue(text, text.startsWith("Http request failed: response code: 401"))

        CybeTra.instance.verifyEloToken(app, "not-a-jwt", replies)
        assertEquals(Consts.INVALID_TOKEN_CODE, replies.next().first)
        CybeTra.instance.verifyEloToken(app, "", replies)
        assertEquals(AccountManager.TOKEN_VERIFY_FAIL to "Empty/null Token: ''", replies.next())
    }
}
