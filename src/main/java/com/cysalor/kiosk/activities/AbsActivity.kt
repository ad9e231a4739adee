/*
 * Base class for kiosk screens. On create it hides the system bars, applies the saved locale and
 * watches the shared exit flag; when the flag is set, it leaves lock task and opens the stock
 * launcher. On each resume it re-enters lock task unless an error is pending. Losing focus
 * broadcasts a request to close system dialogs, and Back is swallowed.
 */
package com.cysalor.kiosk.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.utils.LocaleUtil
import com.cysalor.kiosk.utilsobj.DebugUtilObj

abstract class AbsActivity : AppCompatActivity() {

    val logTag = javaClass.simpleName

    /**
     * Immersive-sticky with hidden navigation: a swipe shows the bars briefly, then they hide
     * again. hideUi reapplies these flags on every focus gain because the system can clear them.
     */
    val flags = (0
            or View.SYSTEM_UI_FLAG_LOW_PROFILE
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideUi()
        LocaleUtil.wrap(this)

        AppState.liveShouldExit.apply {
            // Reset before observing, because LiveData delivers its current value to a new
            // observer. A leftover true from an earlier exit would otherwise send this activity
            // straight to the launcher.
            value = false
            observe(this@AbsActivity, Observer { shouldExit ->
                if (shouldExit) startLauncher3()
            })
        }
    }

    private fun startLauncher3() {
        // Lock task is stopped first, since lock task mode keeps the user inside the pinned task.
        stopLockTask()

        Intent().apply {
            setClassName("com.android.launcher3", "com.android.launcher3.Launcher")
        }.also { intent ->
            startActivity(intent)
        }

        finish()
    }

    override fun onResume() {
        super.onResume()
        DebugUtilObj.e(logTag, "onResume")

        // Lock task starts only once liveError is null. Because AppState starts with CONNECTION
        // pending, early resumes usually skip it.
        AppState.liveError.value?.let {
            // no lock task while an error is pending
        } ?: run {
            startLockTask()
        }
    }

    private fun hideUi() {
        window.addFlags(0
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        window.decorView.systemUiVisibility = flags
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        DebugUtilObj.e(logTag, "onWindowFocusChanged: $hasFocus")

        if (hasFocus) {
            hideUi()
        } else {
            // Losing focus, for example to the notification shade, broadcasts
            // ACTION_CLOSE_SYSTEM_DIALOGS to dismiss what took it.
            Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                .also(::sendBroadcast)
        }
    }

    override fun attachBaseContext(base: Context) {
        // Wrapping the base context makes resources load in the chosen language before anything is
        // inflated.
        super.attachBaseContext(LocaleUtil.wrap(base))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Consuming Back keeps the user on the screen; every other key gets default handling.
            KeyEvent.KEYCODE_BACK -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
