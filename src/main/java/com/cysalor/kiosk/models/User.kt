/*
 * Holds the API session token and zone id that Gson reads from the api_token and zone_id keys.
 */
package com.cysalor.kiosk.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class User (
    @Expose @SerializedName("api_token") val sessionKey: String,
    @Expose @SerializedName("zone_id") val zoneId: Int)
