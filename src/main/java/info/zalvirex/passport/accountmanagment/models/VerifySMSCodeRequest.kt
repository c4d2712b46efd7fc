/*
 * Request body for verifying a phone by SMS code; codeFromSms goes out under the JSON key code,
 * and uuid may be null.
 */
package info.zalvirex.passport.accountmanagment.models

import com.google.gson.annotations.SerializedName

data class VerifySMSCodeRequest(@SerializedName("phone") val phone: String,
                                @SerializedName("code") val codeFromSms: String,
                                @SerializedName("client_key") val clientKey: String,
                                @SerializedName("uuid") val uuid: String?)
