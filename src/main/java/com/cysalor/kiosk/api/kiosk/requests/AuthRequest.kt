/*
 * Request body carrying a login identifier and password, which Gson serializes under the keys "id"
 * and "password".
 */
package com.cysalor.kiosk.api.kiosk.requests

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AuthRequest(
    @Expose
    @SerializedName("id")
    val identifier: String,
    @Expose
    @SerializedName("password")
    val password: String
)
