/*
 * Robolectric tests pair each set of a System.instance setting with its get and check the code and
 * text of both replies, read in call order from one Replies. The product set through ShadowBuild
 * switches which bar and which timeout wording apply. Bad values and bad tokens are refused before
 * reaching the device.
 */
package com.cybetra.homesdk.systemManager

import com.cybetra.homesdk.SecureHost
import com.cybetra.homesdk.consts.Consts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SettingsTest : SecureHost() {

    private val sdk = System.instance
    /**
     * Reply of every set that needs a reboot: status bar, time zone and navigation bar.
     */
    private val changed = "Success, Reboot device to reflect changes."

    // A get answers what the last set stored, through the service, a property or a result.
    @Test
    fun settingsSetThenGet() {
        val replies = Replies()
        sdk.setStatusBar(app, token, "false", replies)
        assertEquals(System.SET_STATUS_BAR_RESULT_CODE to changed, replies.next())
        sdk.getStatusBar(app, token, replies)
        assertEquals(System.GET_STATUS_BAR_RESULT_CODE to "false", replies.next())

        sdk.setTimeZone(app, token, "Europe/Bucharest", replies)
        assertEquals(System.TIMEZONE_CODE to changed, replies.next())
        sdk.getTimeZone(app, token, replies)
        assertEquals(System.TIMEZONE_CODE to "Europe/Bucharest", replies.next())

        sdk.setOrientation(app, token, "90", replies)
        assertEquals(System.SET_ORIENTATION_RESULT_CODE to "Success", replies.next())
        sdk.getOrientation(app, token, replies)
        // Orientation set as 90 degrees reads back as the name portrait.
        assertEquals(System.GET_ORIENTATION_RESULT_CODE to "portrait", replies.next())

        // 0 is "never": sent as Integer.MAX_VALUE and read back as 0
        sdk.setBacklightTimeOut(app, token, 0, replies)
        assertEquals(System.BACKLIGHT_TIMEOUT to "timeout set: ${Int.MAX_VALUE}", replies.next())
        sdk.getBacklightTimeOut(app, token, replies)
        assertEquals(System.BACKLIGHT_TIMEOUT to "0", replies.next())
    }

    // On Q builds the navigation bar is the home bar, its value inverted, hiding the status bar
    // sets its disable flag, and "never" reads "Never".
    @Test
    fun qBuildsUseTheHomeBar() {
        // This product name is what marks the build as Q for these calls.
        ShadowBuild.setProduct("i4_in15_std")
        val replies = Replies()
        sdk.setNavigationBar(app, token, "true", replies)
        assertEquals(System.SET_NAVIGATION_BAR_RESULT_CODE to changed, replies.next())
        sdk.getNavigationBar(app, token, replies)
        assertEquals(System.GET_NAVIGATION_BAR_RESULT_CODE to "false", replies.next())
        sdk.setNavigationBar(app, token, "true", replies)
        // Setting the same value twice is answered as already set instead of making a second
        // change.
        assertEquals(System.SET_NAVIGATION_BAR_RESULT_CODE to "Property already set", replies.next())
        sdk.setStatusBar(app, token, "false", replies)
        assertEquals(System.SET_STATUS_BAR_RESULT_CODE to changed, replies.next())
        sdk.getStatusBar(app, token, replies)
        // The get answers the disable flag, so false set reads back true.
        assertEquals(System.GET_STATUS_BAR_RESULT_CODE to "true", replies.next())

        sdk.setBacklightTimeOut(app, token, 0, replies)
        assertEquals(System.BACKLIGHT_TIMEOUT to "Never", replies.next())
    }

    @Test
    fun invalidValuesAreRefusedBeforeSending() {
        val replies = Replies()
        sdk.setOrientation(app, token, "45", replies)
        // 45 is not an accepted orientation and gets a bare Failure.
        assertEquals(System.SET_ORIENTATION_RESULT_CODE to "Failure", replies.next())
        sdk.setBacklightTimeOut(app, token, 1800001, replies)
        // 1800001 is refused and echoed in the reply.
        assertEquals(System.BACKLIGHT_TIMEOUT to "Invalid timeout: 1800001", replies.next())
        // One unknown name in the comma list, even after a space, makes the reply an error that
        // names it, prefixed with the response action.
        sdk.clearAppCacheUserData(app, token, "${app.packageName}, com.none.such", replies)
        assertEquals(System.CLEAR_APP_CACHE_USERDATA_CODE to
                "com.elo.secure.action.RESPONSE_CLEAR_APP_CACHE_USERDATA: Invalid package name com.none.such given", replies.next())
    }

    @Test
    fun refusedTokenIsReported() {
        val replies = Replies()
        sdk.setStatusBar(app, "forged", "false", replies)
        // A forged token gets the shared invalid token code; an empty one gets its own code with
        // the token quoted.
        assertEquals(Consts.INVALID_TOKEN_CODE to Consts.INVALID_TOKEN_MESSAGE, replies.next())
        sdk.getOrientation(app, "", replies)
        assertEquals(System.TOKEN_VERIFY_FAIL to "Empty/null Token: ''", replies.next())
    }
}
