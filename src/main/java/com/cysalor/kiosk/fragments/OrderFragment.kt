/*
 * Fare selection screen: each of three buttons posts a place-order request with its fare type, 0,
 * 1 or 2. The returned order is stored in AppState, and the base class observes that to pick the
 * next screen. When the zone id is positive, the order id is also sent over the websocket as a
 * processOrder message. Attaching the screen starts the foreground service.
 */
package com.cysalor.kiosk.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.BuildConfig
import com.cysalor.kiosk.api.ApiController
import com.cysalor.kiosk.api.kiosk.ApiResponseCallback
import com.cysalor.kiosk.api.kiosk.requests.PlaceOrderRequest
import com.cysalor.kiosk.databinding.FragmentOrderBinding
import com.cysalor.kiosk.models.Order
import com.cysalor.kiosk.services.ForegroundService
import com.cysalor.kiosk.socket.SocketWsApi

class OrderFragment : AbsFragment() {

    private var binding: FragmentOrderBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentOrderBinding.inflate(inflater).also { binding = it }
        binding.btn0.setOnClickListener {
            // Each button disables itself for 1000 ms, so a second tap within that time does not
            // post another order.
            it.isClickable = false
            it.postDelayed({ it.isClickable = true }, 1000L)
            placeOrder(0)
        }
        binding.btn1.setOnClickListener {
            it.isClickable = false
            it.postDelayed({ it.isClickable = true }, 1000L)
            placeOrder(1)
        }
        binding.btn2.setOnClickListener {
            it.isClickable = false
            it.postDelayed({ it.isClickable = true }, 1000L)
            placeOrder(2)
        }
        // The fare labels come from build config values, not from the server response.
        binding.btn0Fare.text = BuildConfig.FARE_0
        binding.btn1Fare.text = BuildConfig.FARE_1
        binding.btn2Fare.text = BuildConfig.FARE_2
        return binding.root
    }

    private fun placeOrder(fareType: Int) {
        ApiController.api.postPlaceOrder(PlaceOrderRequest(fareType))
            .enqueue(ApiResponseCallback { order: Order ->
                order.initTime()
                // Setting liveOrder triggers the base class's order observer, which navigates to
                // the matching screen.
                AppState.liveOrder.value = order
                // The order id is sent over the socket only for a positive zone id; a zero or
                // negative zone id skips the message.
                if (AppState.zoneId > 0)
                    SocketWsApi.sendWsMessage(
                        "processOrder",
                        hashMapOf("order_id" to order.id.toString())
                    )
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs on every attach, so each return to this screen calls startFgService again.
        ForegroundService.startFgService(context)
    }
}
