/*
 * Request body answering an order; it carries the order id, the driver id, a numeric response code
 * and a cancel reason, each sent as an Int.
 */
package com.cysalor.kiosk.api.kiosk.requests

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RespondToOrderRequest(
    @Expose
    @SerializedName("order_id")
    val orderId: Int,
    @Expose
    @SerializedName("driver_id")
    val driverId: Int,
    @Expose
    @SerializedName("response")
    val response: Int,
    @Expose
    @SerializedName("cancel_reason")
    val cancelReason: Int
)
