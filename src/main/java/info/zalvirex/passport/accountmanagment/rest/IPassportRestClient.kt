/*
 * Declares the account calls a passport client makes: phone login by SMS code, push device
 * registration, account deletion and switching, logout, and account info reads. Most failures
 * reach the caller as PassportAuthException, and the account info reads can also throw
 * IOException.
 */
package info.zalvirex.passport.accountmanagment.rest

import info.zalvirex.passport.accountmanagment.models.AccountInfo
import info.zalvirex.passport.accountmanagment.models.LifeTime
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.accountmanagment.models.Token

import java.io.IOException

interface IPassportRestClient {
    @Throws(PassportAuthException::class)
    fun addPhoneNumber(phone: String): LifeTime
    @Throws(PassportAuthException::class)
    fun verifyPhoneBySmsCode(phone: String, smsCode: String, anonUUID: String?): Token
    /**
     * The push registration overloads declare no exception and report the outcome only as a
     * Boolean.
     */
    fun registerPushDeviceId(pushDeviceID: String): Boolean
    fun registerPushDeviceId(pushDeviceID: String, appPackage: String, appVersion: String): Boolean
    @Throws(PassportAuthException::class)
    fun deleteAccount(uuid: String)
    @Throws(PassportAuthException::class)
    fun logout()
    @Throws(PassportAuthException::class)
    fun switchAccount(uuid: String)
    @Throws(PassportAuthException::class, IOException::class)
    fun getAccountInfo(): AccountInfo
    @Throws(PassportAuthException::class, IOException::class)
    fun getAccountInfo(accessToken: String): AccountInfo
}
