/*
 * Shows a numeric keypad that builds a PIN as an integer and calls onSuccess when it equals the
 * build-configured value. Digit and backspace taps change pin and then call updatePreview. That
 * method either fires onSuccess or redraws the preview and restarts a five-second timer that hides
 * the view. Every visibility change resets pin to zero, so a reopened keypad starts empty.
 */
package com.cysalor.kiosk.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import com.cysalor.kiosk.BuildConfig
import com.cysalor.kiosk.databinding.ViewPinBinding

class PinView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    //
    // Public
    //
    var onSuccess: () -> Unit = {}

    //
    // Private
    //
    private val binding = ViewPinBinding.inflate(LayoutInflater.from(context), this)
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Digits are kept as a number, so leading zeros vanish: pressing 0 then 4 gives 4.
     */
    private var pin = 0

    //
    // Overrides
    //
    init {
        orientation = VERTICAL

        binding.btn0.setOnClickListener { addDigit(0) }
        binding.btn1.setOnClickListener { addDigit(1) }
        binding.btn2.setOnClickListener { addDigit(2) }
        binding.btn3.setOnClickListener { addDigit(3) }
        binding.btn4.setOnClickListener { addDigit(4) }
        binding.btn5.setOnClickListener { addDigit(5) }
        binding.btn6.setOnClickListener { addDigit(6) }
        binding.btn7.setOnClickListener { addDigit(7) }
        binding.btn8.setOnClickListener { addDigit(8) }
        binding.btn9.setOnClickListener { addDigit(9) }

        binding.btnBackspace.setOnClickListener { removeDigit() }
        binding.btnClose.setOnClickListener { visibility = GONE }
    }

    override fun onVisibilityChanged(changedView: View, vis: Int) {
        super.onVisibilityChanged(changedView, vis)
        pin = 0
        // Showing the view clears the preview and starts the auto-hide timer.
        if (vis == VISIBLE) updatePreview()
    }

    private fun updatePreview() {
        if (pin == BuildConfig.PIN_VIEW_SECRET) {
            onSuccess()
            return
        }
        binding.preview.text = if (pin > 0) "$pin" else ""
        // Dropping pending callbacks before posting means only the latest tap's timer is left, so
        // each tap gives another five seconds.
        mHandler.removeCallbacksAndMessages(null)
        mHandler.postDelayed({ visibility = GONE }, 5000)
    }

    private fun addDigit(digit: Int) {
        // Once pin is past 100000000, the next digit resets it to 0 instead of appending, which
        // keeps it inside Int range: 123456789 followed by 5 becomes 0.
        pin = if (pin > 100000000) 0 else pin * 10 + digit
        updatePreview()
    }

    private fun removeDigit() {
        // Integer division drops the last digit: 1234 becomes 123, and 0 stays 0.
        pin /= 10
        updatePreview()
    }
}
