/*
 * Models a taxi order read from JSON with Gson (only @Expose fields are mapped), plus a local
 * countdown. initTime stamps the monotonic clock, and remainingTime and isExpired measure from
 * that stamp against Constants.orderLifeTime. A driver's Offer can be attached afterwards.
 */
package com.cysalor.kiosk.models

import android.os.SystemClock

import com.cysalor.kiosk.Constants

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Order (
    @Expose @SerializedName("order_id") val id: Int,
    @Expose @SerializedName("order_fare_type") val fare: Int)
{
    /**
     * These properties are declared in the body, not the constructor, so they are left out of the
     * data class equals, hashCode, copy and toString, and Gson does not map them.
     */
    var time: Long = 0
    var offer: Offer? = null

    fun initTime() {
        time = SystemClock.elapsedRealtime()
    }

    /**
     * This uses elapsedRealtime, so wall-clock changes do not shift it. Before initTime is called,
     * time is 0 and the countdown runs from device boot.
     */
    val remainingTime get() = time + Constants.orderLifeTime - SystemClock.elapsedRealtime()

    fun isExpired() = remainingTime <= 0

    data class Offer(
        @Expose @SerializedName("order_id") val orderId: Int,
        @Expose @SerializedName("driver_id") val driverId: Int,
        @Expose @SerializedName("eta") val eta: Int,
        @Expose @SerializedName("phone") val phone: String,
        @Expose @SerializedName("car_license_number") val license: String,
        @Expose @SerializedName("call_sign") val callSign: String,
        @Expose @SerializedName("taxi_firm") val taxiFirm: String,
        @Expose @SerializedName("price") val fare: String,
    )
}
