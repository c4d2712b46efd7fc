/*
 * Push device registration body; platformId is sent as id_platform and defaults to 2, parsed from
 * a string.
 */
package info.zalvirex.passport.accountmanagment.models

import com.google.gson.annotations.SerializedName

data class RegisterPushDeviceRequest(
    @SerializedName("device_token") val deviceToken: String,
    @SerializedName("id_platform") val platformId: Int = "2".toInt()
)
