/*
 * Declares two calls that each send the app package and version and return a Token, one from a
 * uuid and one from a refresh token, with PassportAuthException on failure.
 */
package info.zalvirex.passport.accountmanagment.rest

import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.accountmanagment.models.Token

interface IAnonAuthAndRefreshRestClient {
    @Throws(PassportAuthException::class)
    fun anonAuth(uuid: String, appPackage: String, appVersion: String): Token
    @Throws(PassportAuthException::class)
    fun refreshToken(refreshToken: String, appPackage: String, appVersion: String): Token
}
