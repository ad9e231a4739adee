/*
 * Shows the search screen for a pending order. Once the order's remainingTime elapses, it re-posts
 * the same AppState.liveOrder value so its observers run again. Nothing is scheduled when there is
 * no order or remainingTime is null.
 */
package com.cysalor.kiosk.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.databinding.FragmentSearchBinding

class SearchFragment : AbsFragment() {

  private var binding: FragmentSearchBinding? = null

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View {
    binding = FragmentSearchBinding.inflate(inflater)
    return binding!!.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    AppState.liveOrder.value?.remainingTime?.let {
      // A remainingTime of zero or less is replaced by 100 ms; for example, -5 becomes 100, so the
      // re-post still happens shortly.
      handler.postDelayed({
        AppState.liveOrder.value = AppState.liveOrder.value
      }, if (it > 0) it else 100)
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    binding = null
  }
}
