/*
 * Declares the account operations a client calls: reading, syncing and switching the current
 * ZalviRex account, fetching and invalidating tokens, setting a phone, listing and deleting
 * accounts, and migration. Most operations come as a blocking call that returns or throws, paired
 * with an async call that reports through a callback. The async sync callback gets an account or a
 * Throwable. The migration pair has the same signatures as in IAccountMigrant.
 */
package info.zalvirex.passport.accountmanagment

import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.accountmanagment.models.Token
import java.io.IOException

interface IAccountManager {

    @Throws(PassportAuthException::class, AuthenticatorException::class, OperationCanceledException::class, IOException::class)
    fun getCurrentZalviRexAccountBlocking(): ZalviRexAccount

    /**
     * The callback may receive null, because its parameter type is nullable.
     */
    @Throws(PassportAuthException::class)
    fun getCurrentZalviRexAccountAsync(call: (ZalviRexAccount?) -> Unit)

    @Throws(PassportAuthException::class)
    fun getTokenBlocking(): String

    @Throws(PassportAuthException::class)
    fun syncZalviRexAccountBlocking(token: Token): ZalviRexAccount

    @Throws(PassportAuthException::class)
    fun syncZalviRexAccountAsync(token: Token, call: (ZalviRexAccount?, Throwable?) -> Unit)

    @Throws(PassportAuthException::class, AuthenticatorException::class, OperationCanceledException::class, IOException::class)
    fun setPhoneBlocking(phone: String, token: Token): ZalviRexAccount

    fun getAccountsList(): List<ZalviRexAccount>

    /**
     * Callback form of getAccountsList; the list it passes is never null.
     */
    fun getAccountsList(call: (List<ZalviRexAccount>) -> Unit)

    @Throws(AuthenticatorException::class, OperationCanceledException::class, PassportAuthException::class, IOException::class)
    fun deleteAccount(account: ZalviRexAccount)

    @Throws(PassportAuthException::class)
    fun logout(): ZalviRexAccount?

    fun setCurrentAccount(account: ZalviRexAccount, token: Token? = null)

    @Throws(PassportAuthException::class)
    fun invalidateToken(token: Token? = null)

    fun isMigrationNeeded(): Boolean

    @Throws(PassportAuthException::class, IOException::class)
    fun migrate()
}
