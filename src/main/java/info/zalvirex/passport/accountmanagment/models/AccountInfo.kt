/*
 * Account data that Gson maps from phone, uuid and packages; token is the only mutable field and
 * has no @SerializedName.
 */
package info.zalvirex.passport.accountmanagment.models

import com.google.gson.annotations.SerializedName

data class AccountInfo(
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("uuid") val uuid: String? = null,
    @SerializedName("packages") val packages: List<AccountPackage> = emptyList(),
    var token: Token? = null
)
