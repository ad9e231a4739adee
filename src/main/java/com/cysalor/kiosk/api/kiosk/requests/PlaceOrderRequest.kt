/*
 * Request body for placing an order; it sends the chosen fare type as "order_fare_type".
 */
package com.cysalor.kiosk.api.kiosk.requests

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlaceOrderRequest(
    @Expose
    @SerializedName("order_fare_type")
    val fare: Int
)
