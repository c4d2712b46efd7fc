/*
 * Request body for adding a phone number; AuthTypes gives the authType values SMS = 1 and PUSH =
 * 2, and pushToken defaults to null.
 */
package info.zalvirex.passport.accountmanagment.models

import com.google.gson.annotations.SerializedName

data class AddPhoneRequest(
    @SerializedName("phone") val phone: String,
    @SerializedName("application") val application: String,
    @SerializedName("auth_type") val authType: Int,
    @SerializedName("push_token") val pushToken: String ?= null
){
    companion object AuthTypes {
        const val SMS = 1
        const val PUSH = 2
    }
}
