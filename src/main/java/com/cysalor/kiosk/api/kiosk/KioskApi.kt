/*
 * Declares the kiosk endpoints for Retrofit; each one POSTs its request object as a JSON body and
 * yields a Call whose result is decoded into BaseApiResponse with the typed payload.
 */
package com.cysalor.kiosk.api.kiosk

import com.cysalor.kiosk.api.kiosk.requests.AuthRequest
import com.cysalor.kiosk.api.kiosk.requests.PlaceOrderRequest
import com.cysalor.kiosk.api.kiosk.requests.RespondToOrderRequest
import com.cysalor.kiosk.models.Order
import com.cysalor.kiosk.models.User
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface KioskApi {
    @POST("kiosks/login")
    fun postAuth(@Body request: AuthRequest): Call<BaseApiResponse<User>>
    @POST("kiosks/place-order")
    fun postPlaceOrder(@Body request: PlaceOrderRequest): Call<BaseApiResponse<Order>>
    /**
     * The data type is Any, so Gson parses the payload as generic maps, lists, strings and
     * numbers.
     */
    @POST("clients/respond-to-order")
    fun postRespondToOrder(@Body request: RespondToOrderRequest): Call<BaseApiResponse<Any>>
}
