/*
 * Main kiosk screen. It highlights the active language button, and changing language saves the new
 * code and recreates the activity. A clock is refreshed only while the screen is resumed. Holding
 * the logo for 5 to 10 seconds reveals a PIN view, and a successful PIN posts the exit flag that
 * AbsActivity acts on.
 */
package com.cysalor.kiosk.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.Constants
import com.cysalor.kiosk.R
import com.cysalor.kiosk.databinding.ActivityMainBinding
import com.cysalor.kiosk.settings.SettingsManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AbsActivity() {

    /**
     * Lazy, so inflation happens on first use, after super.onCreate has applied the locale wrap.
     */
    private val binding by lazy { ActivityMainBinding.inflate(layoutInflater) }

    private val timeHandler = Handler(Looper.getMainLooper())
    private lateinit var sdf: SimpleDateFormat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the button of the current default language gets its selected image. Any other
        // language leaves all three buttons unselected.
        Locale.getDefault().apply {
            when (language) {
                "en" -> binding.btnLangEn.setImageResource(R.drawable.lang_en_selected)
                "ro" -> binding.btnLangRo.setImageResource(R.drawable.lang_ro_selected)
                "de" -> binding.btnLangDe.setImageResource(R.drawable.lang_de_selected)
            }
        }

        binding.btnLangRo.setOnClickListener { setLanguage("ro") }
        binding.btnLangEn.setOnClickListener { setLanguage("en") }
        binding.btnLangDe.setOnClickListener { setLanguage("de") }

        binding.starLogo.setOnTouchListener(LooongClickListener())

        binding.pinView.onSuccess = {
            AppState.liveShouldExit.postValue(true)
        }

        setContentView(binding.root)
    }

    override fun onResume() {
        super.onResume()
        // The formatter is rebuilt on every resume, so it uses the locale current at that moment.
        sdf = SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault())
        updateTime()
    }

    override fun onPause() {
        super.onPause()
        // Without this, the self-reposting clock runnable would keep running while the screen is
        // paused.
        timeHandler.removeCallbacksAndMessages(null)
    }

    private fun updateTime() {
        binding.time.text = sdf.format(Date())
        // Reposts itself every 100 ms until onPause removes it.
        timeHandler.postDelayed({ updateTime() }, 100L)
    }

    private fun setLanguage(code: String) {
        SettingsManager.language = code
        // recreate rebuilds the activity, so attachBaseContext and the layout run again after the
        // new language has been stored.
        recreate()
    }

    inner class LooongClickListener : View.OnTouchListener {

        private var ts = 0L

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    ts = SystemClock.elapsedRealtime()
                }
                MotionEvent.ACTION_UP -> {
                    // The hold time is measured on release. Holding 7 s shows the PIN view; 3 s or
                    // 12 s falls through to performClick.
                    if ((SystemClock.elapsedRealtime() - ts).let { it in 5000L..10000L }) {
                        binding.pinView.visibility = View.VISIBLE
                        return false
                    } else {
                        return v?.performClick() ?: false
                    }
                }
            }
            // Returning true for ACTION_DOWN and other events keeps the gesture coming to this
            // listener, so ACTION_UP arrives.
            return true
        }
    }
}
