/*
 * Holds the envelope the server wraps around every reply; each field needs @Expose because
 * ApiController's Gson skips unannotated fields.
 */
package com.cysalor.kiosk.api.kiosk

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class BaseApiResponse<out T : Any> (
    @SerializedName("data")
    @Expose
    val data: T,
    @SerializedName("status")
    @Expose
    val isSuccess: Boolean,
    @SerializedName("human_message")
    @Expose
    private val messages: List<String>?,
    @SerializedName("errors")
    @Expose
    private val errors: List<String>?
)
