/*
 * Adapts a Retrofit callback so the lambda gets only the data of a reply whose status is true; an
 * error reply, a missing body or a failed connection all call AppState.doLogout instead.
 */
package com.cysalor.kiosk.api.kiosk

import com.cysalor.kiosk.AppState
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiResponseCallback<T: Any>(
    private val callback: (data: T) -> Unit = {}): Callback<BaseApiResponse<T>> {
    override fun onResponse(call: Call<BaseApiResponse<T>>, response: Response<BaseApiResponse<T>>) {
        val apiResponse = response.body()
        if (apiResponse?.isSuccess == true)
            callback.invoke(apiResponse.data)
        else
            AppState.doLogout()
    }

    override fun onFailure(call: Call<BaseApiResponse<T>>, t: Throwable) {
        AppState.doLogout()
    }
}
