/*
 * Request body naming the account uuid to switch to, plus an optional device token, each under its
 * snake_case JSON key.
 */
package info.zalvirex.passport.accountmanagment.models

import com.google.gson.annotations.SerializedName

data class SwitchAccountRequest(@SerializedName("uuid") val uuid: String,
                                @SerializedName("device_token") val deviceToken: String? = null)
