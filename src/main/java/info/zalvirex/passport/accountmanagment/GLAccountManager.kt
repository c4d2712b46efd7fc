/*
 * Keeps per-app sign-in state on top of the Android AccountManager. Accounts of one type store a
 * JSON list of app packages, a phone, a UUID and a version as user data, and the account whose
 * package list contains this app's package counts as its current account. Switching accounts means
 * removing the package from the current account's list and adding it to another, so
 * findCurrentAccount, which returns the first match, follows the move. The account named
 * defaultAccountName is an anonymous fallback: it absorbs packages of deleted accounts and is
 * created on demand. Blocking methods wait on AccountManagerFuture.result, while async variants
 * use a new thread or an AccountManager callback.
 */
package info.zalvirex.passport.accountmanagment

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AuthenticatorException
import android.os.Build
import android.os.Bundle
import android.os.Handler

import com.google.gson.Gson

import info.zalvirex.passport.formatPhone
import info.zalvirex.passport.accountmanagment.models.AccountInfo
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.accountmanagment.models.Token
import info.zalvirex.passport.accountmanagment.rest.Const
import info.zalvirex.passport.accountmanagment.rest.IAnonAuthAndRefreshRestClient
import info.zalvirex.passport.accountmanagment.rest.IPassportRestClient
import info.zalvirex.passport.common.ILogger

import org.json.JSONException
import org.json.JSONObject

/**
 * logger also acts as a debug switch: when it is non-null, token requests send the debug flag and
 * the logger's tag to the authenticator. appUrl is forwarded as the API URL option and may be
 * null.
 */
class GLAccountManager(private val am: AccountManager,
                       private val appPackageName: String,
                       private val appVersion: String,
                       private val gson: Gson,
                       private val accountType: String,
                       private val defaultAccountName: String,
                       private val migrant: IAccountMigrant,
                       private val api: IPassportRestClient,
                       private val tokenRefreshClient: IAnonAuthAndRefreshRestClient,
                       private val logger: ILogger? = null,
                       private val appUrl: String? = null):
        IAccountManager {

    companion object {
        const val TAG = "GLAccountManager"
    }

    /**
     * Fallback code for authenticator errors whose message is missing or is not JSON; keyCode and
     * keyMessage name the JSON fields that handleException reads.
     */
    private val unknownExceptionCode = 100
    private val keyCode = "code"
    private val keyMessage = "message"

    override fun getCurrentZalviRexAccountBlocking(): ZalviRexAccount = getGLAccount()

    override fun getCurrentZalviRexAccountAsync(call: (zalviRexAccount: ZalviRexAccount?) -> Unit) = getGLAccountAsync(call)

    override fun syncZalviRexAccountBlocking(token: Token): ZalviRexAccount = syncGLAccount(token)

    override fun syncZalviRexAccountAsync(token: Token, call: (zalviRexAccount: ZalviRexAccount?, exception: Throwable?) -> Unit) = syncGLAccountAsync(token, call)

    /**
     * The account is looked up before the package is removed, because afterwards it no longer
     * counts as current. Returns null when this app had no current account.
     */
    override fun logout(): ZalviRexAccount? {
        val account = findCurrentAccount()
        removePackageNameFromCurrentAccount()
        return account
    }

    /**
     * Lists every account of accountType that has a non-empty UUID, whatever packages it holds.
     * Accounts without a UUID, and ones whose user data fails to parse, are logged and left out
     * rather than failing the whole list. Unlike the callback variant, it reads no tokens.
     */
    override fun getAccountsList(): List<ZalviRexAccount> {
        logger?.i(TAG, "Get accounts list")

        val result = mutableListOf<ZalviRexAccount>()

        val options = Bundle()
        options.putString("version", appVersion)
        options.putString("package", appPackageName)
        options.putString(Const.API_URL, appUrl)
        if (logger != null) {
            options.putBoolean(Const.IS_DEBUG_KEY, true)
            logger?.tag()?.let { options.putString(Const.IS_DEBUG_TAG_KEY, it) }
        }

        for (account: Account in am.getAccountsByType(accountType)) {
            try {
                // The package list is stored as a JSON array string; Gson gives null for a missing
                // value, which becomes an empty list below.
                val packages: List<String>? = gson.fromJson<List<String>>(am.getUserData(account, Const.USER_DATA_APP_PACKAGES_KEY), ArrayList::class.java)
                val glAccount = ZalviRexAccount(account.name, account.type, appPackageName)
                glAccount.phone = am.getUserData(account, Const.USER_DATA_PHONE_KEY)

                val uuid = am.getUserData(account, Const.USER_DATA_UUID_KEY)
                if (uuid.isNullOrEmpty()) {
                    logger?.w(TAG, "Empty UUID: $glAccount")
                } else {
                    glAccount.uuid = uuid
                    glAccount.version = am.getUserData(account, Const.USER_DATA_ACCOUNT_VERSION_KEY)
                    glAccount.appPackages = packages?.toMutableList() ?: mutableListOf()

                    result.add(glAccount)
                }
            } catch (e: Exception) {
                logger?.e(TAG, "Get accounts list", e)
                e.printStackTrace()
            }
        }

        logger?.d(TAG, "Accounts: $result")

        return result
    }

    /**
     * Same listing, but on a new thread that also fetches each account's auth token. call runs on
     * that worker thread, not the caller's. If a token request throws, that account is logged and
     * dropped from the result.
     */
    override fun getAccountsList(call: (zalviRexAccount: List<ZalviRexAccount>) -> Unit) {
        logger?.i(TAG, "Get accounts list async")

        Thread {
            val result = mutableListOf<ZalviRexAccount>()
            val options = Bundle()
            options.putString("version", appVersion)
            options.putString("package", appPackageName)
            options.putString(Const.API_URL, appUrl)
            // These options reach the authenticator with each token request: app version and
            // package, API URL and, only when logging, the debug flag and tag.
            if (logger != null) {
                options.putBoolean(Const.IS_DEBUG_KEY, true)
                logger?.tag()?.let { options.putString(Const.IS_DEBUG_TAG_KEY, it) }
            }

            for (account: Account in am.getAccountsByType(accountType)) {
                try {
                    val packages: List<String>? = gson.fromJson<List<String>>(am.getUserData(account, Const.USER_DATA_APP_PACKAGES_KEY), ArrayList::class.java)
                    val glAccount = ZalviRexAccount(account.name, account.type, appPackageName)
                    glAccount.phone = am.getUserData(account, Const.USER_DATA_PHONE_KEY)

                    val uuid = am.getUserData(account, Const.USER_DATA_UUID_KEY)
                    if (uuid.isNullOrEmpty()) {
                        logger?.w(TAG, "Empty UUID: $glAccount")
                    } else {
                        glAccount.uuid = uuid
                        glAccount.version = am.getUserData(account, Const.USER_DATA_ACCOUNT_VERSION_KEY)
                        glAccount.appPackages = packages?.toMutableList() ?: mutableListOf()

                        // result blocks this worker thread until the authenticator answers; a
                        // missing token key leaves token null but keeps the account.
                        glAccount.token = am.getAuthToken(account, Const.AUTH_TOKEN_TYPE, options, null, {}, null).result.getString(AccountManager.KEY_AUTHTOKEN)

                        result.add(glAccount)
                    }
                } catch (e: Exception) {
                    logger?.e(TAG, "Get accounts list async", e)
                    e.printStackTrace()
                }
            }

            logger?.d(TAG, "Accounts: $result")

            call(result)
        }.start()
    }

    /**
     * Authenticator failures are rethrown as PassportAuthException via handleException; other
     * exceptions from the future pass through unchanged.
     */
    override fun getTokenBlocking(): String {
        try {
            return getTokenFromAndroidAccountManagerBlocking()
        } catch (e: AuthenticatorException) {
            val exception = handleException(e)
            logger?.e(TAG, exception)
            throw exception
        }
    }

    /**
     * Makes account current for this app, optionally storing new credentials first. Credentials
     * are written only when the token's uuid equals the account's. Otherwise they are dropped with
     * an error log, and the package move still happens.
     */
    override fun setCurrentAccount(account: ZalviRexAccount, authToken: Token?) {
        logger?.i(TAG, "Set current account: account=$account")

        if (authToken != null) {
            logger?.w(TAG, "New auth data: token=$authToken")

            // The refresh token is kept as the account password, and the access token as both the
            // cached auth token and a user-data copy.
            if (account.uuid == authToken.uuid) {
                with(am) {
                    setPassword(account, authToken.refresh)
                    setAuthToken(account, Const.AUTH_TOKEN_TYPE, authToken.access)
                    setUserData(account, AccountManager.KEY_AUTHTOKEN, authToken.access)
                }
                logger?.i(TAG, "Update auth: success")
            } else logger?.e(TAG, "Update auth: invalid UUID's")

        }
        // An account that already lists the package is left as is, so no other account loses it.
        if (account.appPackages.contains(appPackageName)) {
            logger?.w(TAG, "Package: $appPackageName already contained")
            return
        }
        // Removal must come before the add: once the new account's stored list contains the
        // package, findCurrentAccount could pick it and strip the package from it instead.
        removePackageNameFromCurrentAccount()
        account.addAppPackage(appPackageName)
        am.setUserData(account, Const.USER_DATA_APP_PACKAGES_KEY, gson.toJson(account.appPackages))
    }

    /**
     * Signs in by phone. An existing account with exactly this phone string, searched only among
     * accounts with a UUID, becomes current with the new token. Otherwise a new phone account is
     * created.
     */
    override fun setPhoneBlocking(phone: String, token: Token): ZalviRexAccount {
        logger?.i(TAG, "Set phone and token: phone=$phone; token=$token")

        val accountByNumber = findAccountByNumber(phone)
        if (accountByNumber != null && accountByNumber.phone == phone) {
            setCurrentAccount(accountByNumber, token)
            return accountByNumber
        } else {
            removePackageNameFromCurrentAccount()
            // The new account starts with the anonymous account's package list plus this package;
            // the anonymous account's stored list is not changed here. Example: anon holds [a, b]
            // and this app is c, so the new account gets [a, b, c].
            val account = findAnonymous()
            val packages = account?.appPackages ?: mutableListOf()
            packages.add(appPackageName)

            // Blocks until the authenticator has created the account from createOptionsBundle; the
            // returned bundle is not read, and the account is located again instead.
            am.addAccount(accountType, Const.AUTH_TOKEN_TYPE, null, createOptionsBundle(token, phone, packages), null, {}, null).result

            // The new account is found through its package list; null means it was not stored with
            // this package and a UUID.
            return findCurrentAccount() ?: run {
                val exception = PassportAuthException(PassportAuthException.ERROR_CREATE_ACCOUNT, "Error create account after create on backend")
                logger?.e(TAG, "Error create account after create on backend", exception)
                throw exception
            }
        }
    }

    /**
     * Invalidates whatever token the system currently holds for this app's account, through
     * invalidateTokenBlocking.
     */
    override fun invalidateToken(authToken: Token?) {
        try {
            invalidateTokenBlocking(authToken)
        } catch (e: AuthenticatorException) {
            val exception = handleException(e)
            logger?.e(TAG, exception)
            throw exception
        }
    }

    /**
     * Removes the account and hands its packages to the anonymous account, creating one when none
     * exists, so those apps still have a fallback account. Creating it blocks on addAccount.
     */
    override fun deleteAccount(account: ZalviRexAccount) {
        logger?.i(TAG, "Delete account: $account")
        removeAccount(account)
        val packages = account.appPackages
        val anon = findAnonymous()
        if (anon != null) {
            anon.addAppPackages(packages)
            am.setUserData(anon, Const.USER_DATA_APP_PACKAGES_KEY, gson.toJson(anon.appPackages))
        } else addAnonymousGLAccount(packages)
    }

    override fun isMigrationNeeded(): Boolean = migrant.isMigrationNeeded()

    override fun migrate() = migrant.migrate()

    /**
     * Returns the first account, in AccountManager order, whose stored package list contains this
     * app's package and whose UUID is non-empty. A matching account without a UUID is skipped and
     * the search goes on, and accounts with unparsable user data are logged and skipped.
     */
    private fun findCurrentAccount(): ZalviRexAccount? {
        logger?.i(TAG, "Find current account")
        for (account: Account in am.getAccountsByType(accountType)) {
            try {
                val packages: List<String>? = gson.fromJson<List<String>>(am.getUserData(account, Const.USER_DATA_APP_PACKAGES_KEY), ArrayList::class.java)
                if (packages != null && packages.contains(appPackageName)) {
                    val glAccount = ZalviRexAccount(account.name, account.type, appPackageName)
                    glAccount.phone = am.getUserData(account, Const.USER_DATA_PHONE_KEY)

                    val uuid = am.getUserData(account, Const.USER_DATA_UUID_KEY)
                    if (uuid.isNullOrEmpty()) {
                        logger?.w(TAG, "Empty UUID: $glAccount")
                    } else {
                        glAccount.uuid = uuid
                        glAccount.appPackages = packages.toMutableList()
                        glAccount.version = am.getUserData(account, Const.USER_DATA_ACCOUNT_VERSION_KEY)

                        logger?.d(TAG, "Account: $glAccount")

                        return glAccount
                    }
                }
            } catch (e: Exception) {
                logger?.e(TAG, "Find current account", e)
                e.printStackTrace()
            }
        }

        logger?.d(TAG, "Account: null")

        return null
    }

    private fun removeAccount(account: ZalviRexAccount) {
        logger?.i(TAG, "Remove account: account=$account")
        // removeAccountExplicitly exists from API 22 and removes the account at once; on older
        // versions removeAccount is started without waiting for its future.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            am.removeAccountExplicitly(account)
        else
            am.removeAccount(account, null, null)
    }

    /**
     * Matches the exact stored phone string, so callers pass the formatted number. Accounts
     * without a UUID never match, since getAccountsList drops them.
     */
    private fun findAccountByNumber(phone: String): ZalviRexAccount? {
        logger?.i(TAG, "Find account: phone=$phone")
        return getAccountsList().firstOrNull { it.phone == phone }
    }

    /**
     * Authenticator errors carry their detail in the message. Example:
     * {"code":"401","message":"expired"} gives code 401 with message expired; a plain message such
     * as timeout gives code 100 with that text; no message gives 100 with Unknown exception.
     */
    private fun handleException(exception: AuthenticatorException): PassportAuthException {
        exception.printStackTrace()
        exception.message?.let {
            return try {
                val json = JSONObject(it)
                PassportAuthException(Integer.parseInt(json.getString(keyCode)), json.getString(keyMessage))
            } catch (e: JSONException) {
                PassportAuthException(unknownExceptionCode, it)
            }
        }
        return PassportAuthException(unknownExceptionCode, "Unknown exception")
    }

    /**
     * Creates the anonymous account through the authenticator. It passes the operation type and a
     * user-data bundle holding the packages as JSON, the current account version and a fresh
     * random UUID. Blocks until done, then reads the account back by name and throws if
     * findAnonymous returns null.
     */
    private fun addAnonymousGLAccount(packages: List<String>): ZalviRexAccount {
        logger?.i(TAG, "Add anon ZalviRex account: packages=$packages")

        val options = Bundle()
        options.putInt(Const.ACCOUNT_OPERATIONS_TYPE_KEY, Const.CREATE_ANONYMOUS_ACCOUNT_TYPE)

        val data = Bundle()
        options.putBundle(Const.ACCOUNT_USER_DATA_KEY, data)
        data.putString(Const.USER_DATA_APP_PACKAGES_KEY, gson.toJson(packages))
        data.putString(Const.USER_DATA_ACCOUNT_VERSION_KEY, AccountMigrant.ACCOUNT_VERSION)
        data.putString(Const.USER_DATA_UUID_KEY, ZalviRexAccount.generateRandomUUID())

        am.addAccount(accountType, Const.AUTH_TOKEN_TYPE, null, options, null, {}, null).result

        return findAnonymous() ?: run {
            val exception = PassportAuthException(PassportAuthException.ERROR_CREATE_ACCOUNT, "Error when add anonymous account")
            logger?.e(TAG, "Error when add anonymous account", exception)
            throw exception
        }
    }

    /**
     * Creates a phone account. An empty refresh token is replaced by the access token; example:
     * access A with an empty refresh is stored as access A, refresh A. The account is read back by
     * phone, so phone must be in the form the lookup compares against.
     */
    private fun addAcceptedGLAccount(phone: String, token: Token, packages: List<String>): ZalviRexAccount {
        logger?.i(TAG, "Add accepted ZalviRex account: phone=$phone; token=$token; packages=$packages")

        val tokenWithRefresh: Token

        if (token.refresh.isEmpty()) tokenWithRefresh = Token(access = token.access, refresh = token.access, uuid = token.uuid)
        else tokenWithRefresh = token

        am.addAccount(accountType, Const.AUTH_TOKEN_TYPE, null, createOptionsBundle(tokenWithRefresh, phone, packages), null, {}, null).result

        return findAccountByNumber(phone) ?: run {
            val exception = PassportAuthException(PassportAuthException.ERROR_CREATE_ACCOUNT, "Error when add accepted account")
            logger?.e(TAG, "Error when add accepted account", exception)
            throw exception
        }
    }

    private fun addAnonymousGLAccountAsync(packages: List<String>, call: (zalviRexAccount: ZalviRexAccount?) -> Unit) {
        logger?.i(TAG, "Add anon account [Async]: packages=$packages")

        val options = Bundle()
        options.putInt(Const.ACCOUNT_OPERATIONS_TYPE_KEY, Const.CREATE_ANONYMOUS_ACCOUNT_TYPE)

        val data = Bundle()
        options.putBundle(Const.ACCOUNT_USER_DATA_KEY, data)
        data.putString(Const.USER_DATA_APP_PACKAGES_KEY, gson.toJson(packages))
        data.putString(Const.USER_DATA_ACCOUNT_VERSION_KEY, AccountMigrant.ACCOUNT_VERSION)
        data.putString(Const.USER_DATA_UUID_KEY, ZalviRexAccount.generateRandomUUID())

        // With a null handler the callback runs on the main thread. So callers of the async
        // getters get a main-thread callback when an account must be created, and a caller-thread
        // call otherwise. A failed or cancelled creation is logged as its error, and call still runs.
        am.addAccount(accountType, Const.AUTH_TOKEN_TYPE, null, options, null, { future ->
            logger?.d(TAG, "AddAccount: result => ${runCatching { future.result }.getOrElse { it }}")
            call(findAnonymous())
        }, null)
    }

    /**
     * Asks the authenticator for this app's token, creating or adopting an account through
     * getGLAccount if the app has none yet. The options tell the authenticator which app and
     * version asks, which API URL to use and, when logging, the debug flag and tag.
     */
    private fun getTokenFromAndroidAccountManagerBlocking(): String {
        logger?.i(TAG, "Get token from account manager")

        val options = Bundle()
        options.putString("version", appVersion)
        options.putString("package", appPackageName)
        options.putString(Const.API_URL, appUrl)
        if (logger != null) {
            options.putBoolean(Const.IS_DEBUG_KEY, true)
            logger?.tag()?.apply { options.putString(Const.IS_DEBUG_TAG_KEY, this) }
        }

        val account = getGLAccount()
        // result waits for the authenticator, so the calling thread is blocked meanwhile; a
        // missing token key gives null and the error below.
        val token: String? = am.getAuthToken(account, Const.AUTH_TOKEN_TYPE, options, null, {}, null).result.getString(AccountManager.KEY_AUTHTOKEN)
        if (token != null) return token
        else {
            val message = "Error get token from account manager. account: $account, token type:${Const.AUTH_TOKEN_TYPE}. Options: $options"
            val exception = PassportAuthException(PassportAuthException.ERROR_GET_TOKEN_FROM_SYSTEM_ACCOUNT_MANAGER, message)
            logger?.e(TAG, message, exception)
            throw exception
        }
    }

    /**
     * Resolves the app's account in a fixed order. With no accounts at all, a new anonymous
     * account holds only this package. Otherwise it takes the current account, or else the
     * anonymous account, which adopts the package and is saved, or else a new anonymous account.
     * Never returns null; creation failures throw.
     */
    private fun getGLAccount(): ZalviRexAccount {
        logger?.i(TAG, "Get ZalviRex account")

        val accounts = am.getAccountsByType(accountType)
        if (accounts.isEmpty()) return addAnonymousGLAccount(listOf(appPackageName))
        else {
            val currentAccount = findCurrentAccount()
            if (currentAccount != null) return currentAccount
            else {
                val anon = findAnonymous()
                if (anon != null) {
                    anon.addAppPackage(appPackageName)
                    am.setUserData(anon, Const.USER_DATA_APP_PACKAGES_KEY, gson.toJson(anon.appPackages))
                    return anon
                } else return addAnonymousGLAccount(listOf(appPackageName))
            }
        }
    }

    /**
     * Same order as getGLAccount. The lookups run on the caller's thread and call is invoked right
     * there, except when an account must be created, in which case call comes from the addAccount
     * callback.
     */
    private fun getGLAccountAsync(call: (zalviRexAccount: ZalviRexAccount?) -> Unit) {
        logger?.i(TAG, "Get ZalviRex account [Async]")

        val accounts = am.getAccountsByType(accountType)
        if (accounts.isEmpty()) {
            addAnonymousGLAccountAsync(listOf(appPackageName), call)
        } else {
            val currentAccount = findCurrentAccount()
            if (currentAccount != null) call(currentAccount)
            else {
                val anon = findAnonymous()
                if (anon != null) {
                    anon.addAppPackage(appPackageName)
                    am.setUserData(anon, Const.USER_DATA_APP_PACKAGES_KEY, gson.toJson(anon.appPackages))
                    call(anon)
                } else addAnonymousGLAccountAsync(listOf(appPackageName), call)
            }
        }
    }

    /**
     * Signs in with a backend token. It reads the account from the backend, refreshing an expired
     * access token once, requires a phone and normalizes it with formatPhone. It then either moves
     * this package to the local account with that phone or creates one. Backend errors, including
     * ACCOUNT_NOT_FOUND, are logged and rethrown.
     */
    internal fun syncGLAccount(authToken: Token): ZalviRexAccount {
        logger?.i(TAG, "Sync ZalviRex account: token=$authToken")

        val account: AccountInfo

        try {
            account = getAccountInfo(authToken)
        } catch (e: PassportAuthException) {
            if (e.code == PassportAuthException.ACCOUNT_NOT_FOUND) logger?.i(TAG, "Migration end account deleted on backend")
            logger?.e(TAG, e)
            throw e
        }

        // A backend account without a phone cannot be matched or created locally, so sync fails
        // with IllegalStateException.
        val phone = account.phone ?: throw IllegalStateException("Rest account phone undefined")

        val formattedPhone = formatPhone(phone)

        // For an existing account only the package lists change; its stored tokens are left as
        // they are. This package leaves the account that held it, so the synced one is current.
        val acc = findAccountByNumber(formattedPhone)
        removePackageNameFromCurrentAccount()
        if (acc != null) {
            acc.addAppPackage(appPackageName)
            am.setUserData(acc, Const.USER_DATA_APP_PACKAGES_KEY, gson.toJson(acc.appPackages))
            return acc
        } else {
            // account.token is the token attached by getAccountInfo, which is the refreshed one
            // after an expiry; authToken is only the fallback.
            val token = account.token ?: authToken
            return addAcceptedGLAccount(formattedPhone, token, listOf(appPackageName))
        }
    }

    /**
     * Handler() binds to the calling thread's Looper, so the caller's thread needs one. Both
     * outcomes are posted back there, and any Throwable, not only auth errors, reaches call as its
     * second argument.
     */
    private fun syncGLAccountAsync(authToken: Token, call: (zalviRexAccount: ZalviRexAccount?, exception: Throwable?) -> Unit) {
        val handler = Handler()

        Thread {
            try {
                val glAccount = syncGLAccount(authToken)

                handler.post {
                    call(glAccount, null)
                }
            }  catch (e: Throwable) {
                logger?.e(TAG, e)
                e.printStackTrace()
                handler.post {
                    call(null, e)
                }
            }
        }.start()
    }

    /**
     * Fetches the backend account with the access token. On success the token gets the account's
     * UUID, or a random one if that is empty, and is attached to the result, so authToken itself
     * is changed. On ACCESS_TOKEN_EXPIRED the refresh token is exchanged once and the fetch
     * repeated; a failure of that second attempt propagates. The refreshed token's uuid is not
     * filled in here.
     */
    private fun getAccountInfo(authToken: Token): AccountInfo {
        var account: AccountInfo
        try {
            account = api.getAccountInfo(authToken.access)
            var uuid = account.uuid

            if (uuid.isNullOrEmpty()) {
                uuid = ZalviRexAccount.generateRandomUUID()
                logger?.w(TAG, "Empty UUID in $account; New uuid: $uuid")
            }
            authToken.uuid = uuid
            account.token = authToken
        } catch (e: PassportAuthException) {
            if (e.code == PassportAuthException.ACCESS_TOKEN_EXPIRED) {
                val newToken = tokenRefreshClient.refreshToken(authToken.refresh, appPackageName, appVersion)
                account = api.getAccountInfo(newToken.access)
                account.token = newToken
            } else {
                logger?.e(TAG, e)
                throw e
            }
        }

        return account

    }

    /**
     * Finds the anonymous account by its name, defaultAccountName. If that account has no UUID,
     * the search stops with null and callers treat it as absent. A missing package list keeps the
     * list ZalviRexAccount starts with.
     */
    private fun findAnonymous(): ZalviRexAccount? {
        logger?.i(TAG, "Find anon account")

        for (account: Account in am.getAccountsByType(accountType)) {
            if (account.name == defaultAccountName) {
                val anonAccount = ZalviRexAccount(account.name, account.type, appPackageName)

                val uuid = am.getUserData(account, Const.USER_DATA_UUID_KEY)
                if (uuid.isNullOrEmpty()) {
                    logger?.w(TAG, "Empty UUID: $anonAccount")
                    return null
                } else anonAccount.uuid = uuid

                val packages: String? = am.getUserData(account, Const.USER_DATA_APP_PACKAGES_KEY)
                if (packages != null) anonAccount.appPackages = gson.fromJson<List<String>>(packages, ArrayList::class.java).toMutableList()

                logger?.d(TAG, "Account: $anonAccount")

                return anonAccount
            }
        }

        logger?.d(TAG, "Account: null")

        return null
    }

    /**
     * Only the first account found by findCurrentAccount loses the package, and its list is
     * written back at once.
     */
    private fun removePackageNameFromCurrentAccount() {
        logger?.i(TAG, "Remove package from account: package=$appPackageName")

        val account = findCurrentAccount()
        if (account != null) {
            account.removeAppPackage(appPackageName)
            am.setUserData(account, Const.USER_DATA_APP_PACKAGES_KEY, gson.toJson(account.appPackages))
        }
    }

    /**
     * Builds the addAccount options for a phone account: operation type and both tokens at top
     * level, plus a nested user-data bundle with packages as JSON, phone, UUID and account
     * version. A token without a UUID gets a random one.
     */
    private fun createOptionsBundle(token: Token, phone: String, packages: List<String>): Bundle {
        var uuid = token.uuid

        if (uuid.isNullOrEmpty()) {
            uuid = ZalviRexAccount.generateRandomUUID()
            logger?.w(TAG, "UUID undefined for number $phone: random-uuid=$uuid")
        }

        val options = Bundle()
        options.putInt(Const.ACCOUNT_OPERATIONS_TYPE_KEY, Const.CREATE_ACCOUNT_WITH_PHONE_TYPE)
        options.putString(Const.ACCOUNT_OPTIONS_ACCESS_TOKEN_KEY, token.access)
        options.putString(Const.ACCOUNT_OPTIONS_REFRESH_TOKEN_KEY, token.refresh)

        val data = Bundle()
        data.putString(Const.USER_DATA_APP_PACKAGES_KEY, gson.toJson(packages))
        data.putString(Const.USER_DATA_PHONE_KEY, phone)
        data.putString(Const.USER_DATA_UUID_KEY, uuid)
        data.putString(Const.USER_DATA_ACCOUNT_VERSION_KEY, AccountMigrant.ACCOUNT_VERSION)

        options.putBundle(Const.ACCOUNT_USER_DATA_KEY, data)

        // Only keys are logged: the bundle carries access and refresh tokens
        logger?.d(TAG, "Options: ${options.keySet()}")

        return options
    }

    /**
     * Fetches the token the system currently holds for this app's account, which may itself go
     * through the authenticator, then invalidates it in the AccountManager cache so the next token
     * request goes back to the authenticator.
     */
    private fun invalidateTokenBlocking(authToken: Token?) {
        logger?.i(TAG, "Invalidate token: new-token=$authToken")

        try {
            val oldToken = getTokenFromAndroidAccountManagerBlocking()
            logger?.d(TAG, "type=$accountType")

            am.invalidateAuthToken(accountType, oldToken)
        } catch (e: AuthenticatorException) {
            val exception = handleException(e)
            logger?.e(TAG, exception)
            throw exception
        }
    }

}
