package com.cysalor.kiosk.activities

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.cysalor.kiosk.BuildConfig
import com.cysalor.kiosk.KioskAppTest
import com.cysalor.kiosk.R
import com.cysalor.kiosk.settings.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.KioskHost
import java.time.Duration

class MainActivityTest : KioskAppTest() {

    private fun selected(id: Int, drawable: Int) =
        shadowOf(host.activity!!.findViewById<ImageView>(id)!!.drawable).createdFromResId == drawable

    private fun hold(seconds: Long) {
        val logo = host.activity!!.findViewById<View>(R.id.star_logo)!!
        val now = SystemClock.uptimeMillis()
        logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        logo.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    private fun pinShown() = host.activity!!.findViewById<View>(R.id.pin_view)!!.visibility == View.VISIBLE

    /** Types on the PIN pad (its keys share their ids with the order screen's buttons). */
    private fun type(keys: String) {
        val pad = host.activity!!.findViewById<View>(R.id.pin_view)!!
        val ids = listOf(R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9)
        keys.forEach { pad.findViewById<View>(if (it == '<') R.id.btn_backspace else ids[it - '0'])!!.performClick() }
    }

    // The app starts MainActivity itself: the clock, the language buttons (the stored language
    // selected) and the nav host on the splash screen.
    @Test
    fun startShowsClockLanguagesAndSplash() {
        start(KioskHost(network = false))
        assertEquals("splashFragment", host.destination())
        assertTrue(text(R.id.time).matches(Regex(".*\\d\\d:\\d\\d:\\d\\d")))
        assertTrue(selected(R.id.btn_lang_ro, R.drawable.lang_ro_selected))
        assertTrue(selected(R.id.btn_lang_de, R.drawable.lang_de))
    }

    // A language button stores the language and recreates the screen in it, selected.
    @Test
    fun languageButtonRecreatesScreenInLanguage() {
        start(KioskHost())
        awaitScreen("orderFragment")
        assertTrue("Comandați un taxi" in host.texts())
        host.click(R.id.btn_lang_de)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("de", SettingsManager.language)
        assertTrue("Taxi bestellen" in host.texts())
        assertTrue(selected(R.id.btn_lang_de, R.drawable.lang_de_selected))
    }

    // Holding the logo 5-10 s shows the PIN pad; the right PIN leaves lock task (which a
    // resume without errors starts) and opens the stock launcher.
    @Test
    fun holdAndPinLeaveForStockLauncher() {
        start(KioskHost())
        awaitScreen("orderFragment")
        host.screenOffOn()
        assertTrue(shadowOf(host.activity).isLockTask)
        hold(6)
        assertTrue(pinShown())
        type("${BuildConfig.PIN_VIEW_SECRET}")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(host.activity).isLockTask)
        assertEquals("com.android.launcher3.Launcher", shadowOf(host.app).nextStartedActivity.component?.className)
        assertTrue(host.activity!!.isFinishing)
    }

    // Shorter or longer holds show nothing; close, 5 s idle and a wrong PIN leave the pad
    // without exiting; backspace drops a digit.
    @Test
    fun pinPadCloseIdleAndBackspace() {
        start(KioskHost())
        awaitScreen("orderFragment")
        host.screenOffOn()
        hold(4)
        assertFalse(pinShown())
        hold(11)
        assertFalse(pinShown())
        hold(5)
        assertTrue(pinShown())
        type("734<")
        assertEquals("73", text(R.id.preview))
        host.click(R.id.btn_close)
        assertFalse(pinShown())
        hold(10)
        type("12345")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(pinShown())
        assertTrue(shadowOf(host.activity).isLockTask)
    }
}
