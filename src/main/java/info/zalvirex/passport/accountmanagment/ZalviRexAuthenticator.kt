/*
 * Acts as the Android account authenticator for this library's account type, storing each
 * account's refresh token as its password and its uuid and phone in user data. getAuthToken
 * returns the cached access token when there is one; otherwise it asks the server, first by
 * refresh token and then by uuid, and saves the new token pair. addAccount picks a branch from an
 * operation type in the options. It either creates an anonymous account, replaces the anonymous
 * accounts with one named by phone, or returns an intent that opens PhoneActivity.
 */
package info.zalvirex.passport.accountmanagment

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.accounts.NetworkErrorException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import info.zalvirex.passport.R
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.accountmanagment.rest.AnonAuthAndRefreshRestClient
import info.zalvirex.passport.accountmanagment.rest.Const
import info.zalvirex.passport.common.BaseLogger
import info.zalvirex.passport.phoneview.PhoneActivity
import io.sentry.android.core.SentryLogcatAdapter

class ZalviRexAuthenticator : AbstractAccountAuthenticator {
    private val tag = "ZalviRexAuthenticator"
    private val context: Context

    /**
     * addAccount's own accountType parameter hides this field inside that method, but the helpers
     * it calls read this field.
     */
    private val accountType = "info.zalvirex.passport"
    /**
     * Anonymous accounts are recognised only by this name, so any account of this type with this
     * name counts as anonymous.
     */
    private val accountDefaultName = "Digital City Account"

    constructor(context: Context) : super(context) {
        this.context = context
    }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle {
        return Bundle.EMPTY
    }

    // Эта основная и самая важная часть, когда приложение запрашивает токен
    override fun getAuthToken(response: AccountAuthenticatorResponse, account: Account?, authTokenType: String?,
                              options: Bundle): Bundle {
        val result = Bundle()
        val am = AccountManager.get(context.applicationContext)
        // peekAuthToken reads only the cached value and makes no network call; a null or empty
        // result sends control to the server branch below.
        val authToken = am.peekAuthToken(account, authTokenType)

        // Инициализируем получение информации об аккаунте
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account?.name)
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account?.type)
        // Получаем приватные данные
        val packageName = options.getString("package")
        val version = options.getString("version")
        val isDebugMode = options.getBoolean(Const.IS_DEBUG_KEY, false)
        // Only this app's own server is asked: an api_url in the caller's options is not taken,
        // so tokens and uuids go to no server that the caller chooses.
        val apiUrl = context.getString(R.string.auth_passport_auth_url)
        val debugTag = options.getString(Const.IS_DEBUG_TAG_KEY)
        var logger: BaseLogger? = null
        // A cached token is returned without contacting the server.
        if (!TextUtils.isEmpty(authToken)) {
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken)
        } else { // Если токена нет, пытаемся получить его
            if (isDebugMode) {
                logger = BaseLogger()
                logger.tag = debugTag
            }
            // The logger is passed only in debug mode, so the client gets null otherwise.
            val api = AnonAuthAndRefreshRestClient.getInstance(context, logger, apiUrl)
            val uuid = am.getUserData(account, Const.USER_DATA_UUID_KEY)
            val refreshToken = am.getPassword(account)
            try {
                // A failed refresh falls back to anonAuth with the stored uuid. If that also
                // throws PassportAuthException, the outer catch turns it into an error result.
                // Exceptions of any other type leave this method.
                val newPhoneToken = if (refreshToken != null) {
                    try {// Получимся ли мы обновить тот токен
                        api.refreshToken(refreshToken, packageName, version)
                    } catch (e: PassportAuthException) {
                        // Обменивать uuid на новый токен, если не вышло предыдущий рефрешнуть
                        api.anonAuth(uuid, packageName, version)
                    }
                } else {
                    api.anonAuth(uuid, packageName, version)
                }
                // The new refresh token replaces the password before the access token is cached,
                // so the next refresh uses the rotated value.
                am.setPassword(account, newPhoneToken.refresh)
                // The token is cached under Const.AUTH_TOKEN_TYPE whatever authTokenType was asked
                // for, so only peeks with that type find it.
                am.setAuthToken(account, Const.AUTH_TOKEN_TYPE, newPhoneToken.access) // Не забываем сохранить новый токен
                result.putString(AccountManager.KEY_AUTHTOKEN, newPhoneToken.access)
            } catch (e: PassportAuthException) {
                SentryLogcatAdapter.e(tag, "Error get token from server: " + e.message, e)
                // On failure the result keeps the account name and type but holds an error code
                // and message instead of KEY_AUTHTOKEN.
                result.putInt(AccountManager.KEY_ERROR_CODE, e.code)
                result.putString(AccountManager.KEY_ERROR_MESSAGE, e.toString())
            }
        }
        return result
    }

    // NOTE not implemented
    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle {
        return Bundle.EMPTY
    }

    // NOTE not implemented
    override fun getAuthTokenLabel(authTokenType: String?): String? {
        return null
    }

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
                                   options: Bundle?): Bundle {
        return Bundle.EMPTY
    }

    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?,
                             features: Array<String>?): Bundle {
        return Bundle.EMPTY
    }

    // Создание аккаунта; тип операции передается в options
    @Throws(NetworkErrorException::class)
    override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String, authTokenType: String?,
                            requiredFeatures: Array<String>?, options: Bundle?): Bundle? {
        if (options == null || options.isEmpty)
            // A null or empty options bundle fails here before any account is touched.
            throw IllegalStateException("Error create account! options is empty!")
        val bundle = Bundle()
        // The caller gets back a copy of its options, plus KEY_INTENT in the else branch.
        bundle.putAll(options)
        // getInt reads a missing key as 0.
        when (options.getInt(Const.ACCOUNT_OPERATIONS_TYPE_KEY)) {
            // Анонимный аккаунт со стандартным названием
            Const.CREATE_ANONYMOUS_ACCOUNT_TYPE -> {
                val am = AccountManager.get(context)
                createAnonymousAccount(am, options)
            }
            // Аккаунт с номером телефона вместо анонимных
            Const.CREATE_ACCOUNT_WITH_PHONE_TYPE -> {
                val am = AccountManager.get(context)
                val anonAccounts = getAnonymousAccounts(am)
                if (anonAccounts != null) {
                    // Anonymous accounts are removed before the phone account is added, so the new
                    // account is not deleted along with them.
                    deleteAnonymousAccounts(am, anonAccounts)
                }
                createNewAccountWithPhoneName(am, options)
            }
            // Показываем экран авторизации
            else -> createAnonymousAccountFromAndroidAccountManager(response, bundle)
        }
        return bundle
    }

    private fun deleteAnonymousAccounts(am: AccountManager, anonAccounts: List<Account>) {
        for (account in anonAccounts) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // On API 22 and later removal happens at once; the older removeAccount call runs
                // asynchronously and is given no callback.
                am.removeAccountExplicitly(account)
            } else {
                am.removeAccount(account, null, null)
            }
        }
    }

    private fun getAnonymousAccounts(am: AccountManager): List<Account>? {
        val accounts = am.getAccountsByType(accountType)
        var anonAccounts: MutableList<Account>? = null
        // Only accounts whose name equals accountDefaultName are collected; if none match, the
        // list is empty and nothing is deleted.
        if (accounts != null) {
            anonAccounts = mutableListOf()
            for (account in accounts) {
                if (account.name == accountDefaultName) {
                    anonAccounts.add(account)
                }
            }
        }
        return anonAccounts
    }

    private fun createNewAccountWithPhoneName(am: AccountManager, options: Bundle) {
        val userData = options.getBundle(Const.ACCOUNT_USER_DATA_KEY)
        // The user data bundle must be present, or !! throws; its phone entry becomes the account
        // name.
        val id = userData!!.getString(Const.USER_DATA_PHONE_KEY)
        val acc = Account(id, accountType)
        val newPassword = options.getString(Const.ACCOUNT_OPTIONS_REFRESH_TOKEN_KEY)
        am.addAccountExplicitly(acc, newPassword, Bundle.EMPTY)
        // Each user data entry is copied with getString, so a value that is not a String is stored
        // as null.
        val keys = userData.keySet()
        val myIterator = keys.iterator()
        while (myIterator.hasNext()) {
            val key = myIterator.next()
            val value = userData.getString(key)
            am.setUserData(acc, key, value)
        }
    }

    private fun createAnonymousAccount(am: AccountManager, options: Bundle) {
        val acc = Account(accountDefaultName, accountType)
        // The account is created without a password, so its first getAuthToken skips the refresh
        // and goes straight to anonAuth with the uuid from user data.
        am.addAccountExplicitly(acc, null, Bundle.EMPTY)
        val userData = options.getBundle(Const.ACCOUNT_USER_DATA_KEY)
        val keys = userData!!.keySet()
        val myIterator = keys.iterator()
        while (myIterator.hasNext()) {
            val key = myIterator.next()
            val value = userData.getString(key)
            am.setUserData(acc, key, value)
        }
    }

    private fun createAnonymousAccountFromAndroidAccountManager(response: AccountAuthenticatorResponse?, bundle: Bundle): Bundle {
        val i = Intent(context, PhoneActivity::class.java)
        // The response goes with the intent so that PhoneActivity can report the result back to
        // AccountManager.
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        // addAccount ignores this method's return value, so the intent reaches the caller only
        // because it is written into the shared bundle.
        bundle.putParcelable(AccountManager.KEY_INTENT, i)
        return bundle
    }
}
