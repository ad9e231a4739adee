/*
 * Applies server events to the shared AppState: it attaches parsed offers to the matching order,
 * marks the current order as expired, and keeps one pending error. Each change reassigns the
 * LiveData value so observers are notified even when only a field of the same object changed.
 */
package com.cysalor.kiosk

import com.cysalor.kiosk.api.ApiController
import com.cysalor.kiosk.errors.AppError
import com.cysalor.kiosk.models.Order
import com.cysalor.kiosk.utilsobj.DebugUtilObj

import org.json.JSONObject

object AppManager {

    private val logTag = javaClass.simpleName

    fun newOffer(json: JSONObject) {
        try {
            // Parse or mapping failures are caught and logged below. An offer whose orderId
            // differs from the current order's id, or that arrives when there is no order, is
            // dropped.
            ApiController.fromJson(json.toString(), Order.Offer::class.java)
                .also { DebugUtilObj.e(logTag, "newOffer: $it") }
                .also { offer ->
                    AppState.liveOrder.value?.let { order ->
                        if (order.id == offer.orderId) {
                            order.offer = offer
                            // Reassigning the same mutated order is what triggers observers;
                            // changing the field alone would not notify them.
                            AppState.liveOrder.value = order
                        }
                    }
                }
        } catch (ignored: Throwable) {
            DebugUtilObj.e(logTag, ignored)
        }
    }

    fun expireOrder() {
        DebugUtilObj.e(logTag, "expireOrder")
        AppState.liveOrder.value?.let { order ->
            order.time = 0
            AppState.liveOrder.value = order
        }
    }

    /**
     * Keeps whichever error compares smaller. A pending error is replaced only by one that
     * compares lower, and an empty slot always takes the new error.
     */
    fun setError(error: AppError) {
        AppState.liveError.value?.let { ae ->
            if (error < ae)
                AppState.liveError.value = error
        } ?: run {
            AppState.liveError.value = error
        }
    }

    /**
     * Clears the pending error only when it equals the given one, so clearing an old error leaves
     * a different, newer error in place.
     */
    fun clearError(error: AppError) {
        AppState.liveError.value?.let { ae ->
            if (ae == error)
                AppState.liveError.value = null
        }
    }
}
