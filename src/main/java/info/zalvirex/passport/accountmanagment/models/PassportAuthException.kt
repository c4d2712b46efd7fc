/*
 * Exception whose code, message and blockInterval map to JSON keys, so Gson can build it from an
 * error object; the constants name known codes.
 */
package info.zalvirex.passport.accountmanagment.models

import com.google.gson.annotations.SerializedName

class PassportAuthException(
    @SerializedName("code") val code: Int = UNKNOWN_CODE,
    @SerializedName("message") override val message: String?,
    @SerializedName("block_interval") val blockInterval: Int = 0
) : Exception(message) {

    companion object {
        const val UNKNOWN_CODE = -2000
        const val ERROR_GET_TOKEN_FROM_SYSTEM_ACCOUNT_MANAGER = -20001
        const val NETWORK_ERROR = 1
        const val PARAMETER_NOT_SPECIFIED = 2
        const val PL_SQL_ERROR = 4
        const val ACCESS_TOKEN_EXPIRED = 6
        const val ACCOUNT_NOT_FOUND = 7
        const val AUTH_SESSION_EXPIRED = 9
        const val AUTH_BLOCKED = 10
        const val ITEM_NOT_FOUND = 23

        const val ACCOUNT_NOT_FOUND_IN_ANDROID_DATABASE = 2001
        const val ERROR_CREATE_ACCOUNT = 2002
        const val ERROR_PARSE_BACKEND_JSON = 2003
    }

    /**
     * Both secondary constructors set blockInterval to 0, and this one also sets the code to
     * UNKNOWN_CODE.
     */
    constructor(message: String?) : this(UNKNOWN_CODE, message, 0)
    constructor(code: Int, message: String?) : this(code, message, 0)

    /**
     * Renders code and message as JSON-like text and swaps any double quote in the message for a
     * space so it cannot end the string early. A null message prints as null inside quotes, so
     * code 7 with no message gives {"code":"7","message":"null"}.
     */
    override fun toString(): String = """{"code":"$code","message":"${message?.replace('"',' ')}"}"""
}
