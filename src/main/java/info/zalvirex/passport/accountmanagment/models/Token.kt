package info.zalvirex.passport.accountmanagment.models

import com.google.gson.annotations.SerializedName

/**
 * Token for the access to API with given account uuid.
 *
 * @property access access token for the access to API;
 * @property refresh refresh token, used for auto renew token
 * @property uuid - account uuid, used with anonymous auth method.
 */
data class Token(@SerializedName("access_token") val access: String,
                 @SerializedName("refresh_token") val refresh: String,
                 @SerializedName("uuid") var uuid: String? = null) {

    /**
     * The tokens are masked, so a logged token shows only its uuid.
     */
    override fun toString() = "Token(access=***, refresh=***, uuid=$uuid)"
}
