/*
 * Anonymous auth request body; the android field is sent as id_platform and defaults to 2, and
 * deviceToken defaults to null.
 */
package info.zalvirex.passport.accountmanagment.models

import com.google.gson.annotations.SerializedName

data class AnonAuthRequest(
    @SerializedName("client_key") val clientKey: String,
    @SerializedName("uuid") val uuid: String,
    @SerializedName("id_platform") val android: Int = 2,
    @SerializedName("device_token") val deviceToken: String ?= null
)
