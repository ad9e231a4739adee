package com.cysalor.kiosk.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.databinding.FragmentNotFoundBinding

class NotFoundFragment : AbsFragment() {

    private var binding: FragmentNotFoundBinding? = null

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
        // Clears the order after 3 s unless the button cleared it first; a second clear just sets
        // null again.
        binding?.btnOk?.postDelayed({
            AppState.liveOrder.value = null
        }, 3000L)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released so the fragment holds no destroyed view.
        binding = null
    }
}
