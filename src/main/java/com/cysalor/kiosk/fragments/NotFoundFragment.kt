/*
 * Screen shown for an expired order: tapping OK or waiting 3000 ms clears the shared order, and
 * the base class then navigates back to the order screen.
 */
package com.cysalor.kiosk.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.databinding.FragmentNotFoundBinding

class NotFoundFragment : AbsFragment() {

    private var binding: FragmentNotFoundBinding? = null
    /**
     * This handler is separate from the base handler, so onDestroyView removes only this runnable.
     */
    private val clearOrder = Runnable { AppState.liveOrder.value = null }
    private val clearHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentNotFoundBinding.inflate(inflater).also { binding = it }
        binding.btnOk.setOnClickListener {
            AppState.liveOrder.value = null
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clears the order after 3 s unless the screen is left first; leaving it cancels the clear,
        // so it never clears a later order.
        clearHandler.postDelayed(clearOrder, 3000L)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearHandler.removeCallbacks(clearOrder)
        // Dropping the binding after the view is destroyed keeps the fragment from holding on to
        // the old views.
        binding = null
    }
}
