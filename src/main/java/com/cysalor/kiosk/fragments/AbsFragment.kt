/*
 * Base screen that moves the kiosk between screens from shared state: once its view exists, it
 * observes AppState's error and order LiveData and navigates to the screen that matches each
 * value. A non-null error goes to the splash screen. Otherwise, an order selects the not-found,
 * print or search screen, and no order returns to the order screen. Each navigation pops up to the
 * graph's start destination, so earlier screens do not pile up on the back stack. cancelOrder
 * posts a cancel response and can clear the order later through the shared handler, whose pending
 * work is dropped in onStop.
 */
package com.cysalor.kiosk.fragments

import android.os.Handler
import android.os.Looper
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.R
import com.cysalor.kiosk.api.ApiController
import com.cysalor.kiosk.api.kiosk.ApiResponseCallback
import com.cysalor.kiosk.api.kiosk.requests.RespondToOrderRequest
import com.cysalor.kiosk.errors.AppError
import com.cysalor.kiosk.models.Order
import com.cysalor.kiosk.utilsobj.DebugUtilObj

abstract class AbsFragment : Fragment() {

    private lateinit var navController: NavController
    private lateinit var navOptions: NavOptions

    protected val logTag = javaClass.simpleName
    protected val handler = Handler(Looper.getMainLooper())

    /**
     * navController is only set here, so navigate must not run before this point; the observers
     * are registered after it is ready and are bound to the view lifecycle.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(view)
        navOptions = NavOptions.Builder()
            .setLaunchSingleTop(true)
            .setRestoreState(false)
            .setPopUpTo(
                navController.graph.startDestinationId,
                true,
                false
            )
            .build()
        AppState.liveError.observe(viewLifecycleOwner, errorObserver)
        AppState.liveOrder.observe(viewLifecycleOwner, orderObserver)
    }

    override fun onStop() {
        super.onStop()
        // Drops pending delayed work, such as the delayed clear from cancelOrder, so it never runs
        // once the screen has stopped.
        handler.removeCallbacksAndMessages(null)
    }

    protected open fun navigate(destinationId: Int) {
        // Skipping the current destination prevents a repeat navigation when an observer fires
        // again with a value that leads to the same screen.
        if (navController.currentDestination?.id == destinationId) return
        DebugUtilObj.e(logTag, "navigate: ${resources.getResourceName(destinationId)}")
        navController.navigate(
            destinationId,
            null,
            navOptions
        )
    }

    private val errorObserver = Observer<AppError?> {
        if (it != null) navigate(R.id.splashFragment)
    }

    private val orderObserver = Observer<Order?> {
        // While an error is set, the error observer alone decides navigation, so order changes are
        // ignored.
        if (AppState.liveError.value != null) return@Observer
        if (it != null) {
            DebugUtilObj.e(logTag, "orderObserver: $it remainingTime: ${it.remainingTime}")
            // Expiry is checked first, so an expired order that has an offer still goes to the
            // not-found screen.
            when {
                it.isExpired() -> navigate(R.id.notFoundFragment)
                it.offer != null -> navigate(R.id.printFragment)
                else -> navigate(R.id.searchFragment)
            }

        } else navigate(R.id.orderFragment)
    }

    /**
     * Does nothing without a current order. With delay true, the order is cleared after 3000 ms,
     * and the order observer turns that into navigation back to the order screen; with false, the
     * order stays in place. The clear does not wait for the request to finish.
     */
    fun cancelOrder(delay: Boolean) {
        val order = AppState.liveOrder.value ?: return
        ApiController.api.postRespondToOrder(
            RespondToOrderRequest(
                orderId = order.id,
                driverId = 0,
                response = -2,
                cancelReason = 2
            )
        ).enqueue(ApiResponseCallback())
        if (delay) handler.postDelayed({
            AppState.liveOrder.value = null
        }, 3000L)
    }
}
