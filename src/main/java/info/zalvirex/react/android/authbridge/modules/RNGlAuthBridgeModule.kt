/*
 * Exposes a GLPassport account service to React Native JavaScript as the native module
 * "RNGlAuthBridge". Each bridged method takes a Promise, calls passport or the phone
 * AuthPresenter, and settles the promise with a map or array. PassportAuthException goes through
 * handleException, which turns it into a string reject code. Construction registers the module as
 * an account event listener, so deleting, logging out or selecting the account that is current for
 * this app's package calls into the JavaScript module "RNGlAuth". Phone login runs as
 * sendAuthPhone and then sendAuthCode, and both use the single authPresenter held for the module's
 * lifetime.
 */
package info.zalvirex.react.android.authbridge.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray

import info.zalvirex.passport.formatPhone
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.ZalviRexAccount
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.phoneview.AuthPresenter
import info.zalvirex.passport.phoneview.PhoneAuthRepository

class RNGlAuthBridgeModule(
    private val reactContext: ReactApplicationContext,
    private val passport: GLPassport
) : ReactContextBaseJavaModule(reactContext), GLPassport.AccountsEventListener {

    /**
     * NETWORK_ERROR and SERVER_ERROR are the reject codes JavaScript receives. The three event
     * names are function names called on the REACT_MODULE JavaScript module.
     */
    companion object {
        private const val NETWORK_ERROR = "1"
        private const val SERVER_ERROR = "2"

        private const val EVENT_ON_CURRENT_ACCCOUNT_CHANGE = "onCurrentAccountChange"
        private const val EVENT_ON_CURRENT_ACCCOUNT_DELETED = "onCurrentAccountDeleted"
        private const val EVENT_ON_CURRENT_ACCCOUNT_LOGOUT = "onCurrentAccountLogout"

        private const val REACT_MODULE = "RNGlAuth"
    }

    /**
     * Registration happens once per module instance, and nothing here removes it.
     */
    init {
        passport.addAccountEventListener(this)
    }

    /**
     * The view passed in is an empty anonymous AAuthView. Results reach JavaScript only through
     * the callbacks given in sendPhone and sendCode.
     */
    private val authPresenter =
        AuthPresenter(PhoneAuthRepository(passport), object : AuthPresenter.AAuthView() {})

    override fun getName() = "RNGlAuthBridge"

    override fun onAccountDeleted(acc: ZalviRexAccount) {
        // The event goes out only when the account is current for this app's package. If
        // catalystInstance is null, the event is dropped without notice, and no arguments are
        // passed.
        if (acc.isCurrent(reactContext.packageName)) {
            reactContext.catalystInstance?.callFunction(
                REACT_MODULE,
                EVENT_ON_CURRENT_ACCCOUNT_DELETED,
                null
            )
        }
    }

    override fun onAccountLogout(acc: ZalviRexAccount?) {
        // A null account never matches, so no event is sent.
        if (acc?.isCurrent(reactContext.packageName) == true) {
            reactContext.catalystInstance?.callFunction(
                REACT_MODULE,
                EVENT_ON_CURRENT_ACCCOUNT_LOGOUT,
                null
            )
        }
    }

    override fun onAccountSelected(acc: ZalviRexAccount) {
        if (acc.isCurrent(reactContext.packageName)) {
            reactContext.catalystInstance?.callFunction(
                REACT_MODULE,
                EVENT_ON_CURRENT_ACCCOUNT_CHANGE,
                null
            )
        }
    }

    /**
     * This builds the base result map {success: true|false}, and callers add further keys to it.
     */
    private fun createEmptyPromiseResult(success: Boolean = true): WritableMap {
        return Arguments.createMap().apply { putBoolean("success", success) }
    }

    /**
     * Both PL_SQL_ERROR and ERROR_PARSE_BACKEND_JSON reject with "2", and NETWORK_ERROR rejects
     * with "1". Any other code is passed on as its own number in text form, so code 7 rejects with
     * "7".
     */
    private fun handleException(e: PassportAuthException, promise: Promise) {
        when (e.code) {
            PassportAuthException.NETWORK_ERROR -> promise.reject(NETWORK_ERROR, e.message)
            PassportAuthException.PL_SQL_ERROR -> promise.reject(SERVER_ERROR, e.message)
            PassportAuthException.ERROR_PARSE_BACKEND_JSON -> promise.reject(SERVER_ERROR, e.message)
            else -> promise.reject(e.code.toString(), e.message)
        }
    }

    @ReactMethod
    fun getToken(promise: Promise) {
        try {
            promise.resolve(createEmptyPromiseResult().apply {
                putString("accessToken", passport.getTokenBlocking())
            })
        } catch (e: PassportAuthException) {
            handleException(e, promise)
        }
    }

    @ReactMethod
    fun onInvalidToken(promise: Promise) {
        try {
            passport.invalidateToken()
        } catch (e: PassportAuthException) {
            handleException(e, promise)
            // Returning here keeps the promise from being resolved after it was rejected.
            return
        }

        promise.resolve(createEmptyPromiseResult())
    }

    @ReactMethod
    fun showAccountsListView(promise: Promise) {
        // The promise is resolved only when passport runs this Runnable, so it stays pending until
        // that happens. This method has no reject path.
        val listener = passport.registerListener(Runnable {
            promise.resolve(createEmptyPromiseResult())
        })

        // Unlinked accounts don't count. If every stored account is unlinked, the phone add view
        // opens instead of the list.
        val hasAnyAccaunt = passport.getAccountsList().filter { !it.isUnlinked }.isNotEmpty()
        if (hasAnyAccaunt){
            passport.showAccountsListView(reactContext, listener)
        } else {
            passport.requestDefaultPhoneAddView(reactContext, listener)
        }
    }

    @ReactMethod
    fun migrate(promise: Promise) {
        try {
            passport.migrateBlocking()
            promise.resolve(createEmptyPromiseResult())
        } catch (e: PassportAuthException) {
            handleException(e, promise)
        }
    }

    @ReactMethod
    fun migrationIsNeeded(promise: Promise) {
        promise.resolve(Arguments.createMap().apply {
            putBoolean("needed", passport.isMigrationNeeded())
        })
    }

    @ReactMethod
    fun removeCurrentAccount(promise: Promise) {
        try {
            passport.apply {
                deleteAccountFromLocalDataBaseBlocking(currentGLAccountBlocking)
            }
            promise.resolve(createEmptyPromiseResult())
        } catch (e: PassportAuthException) {
            handleException(e, promise)
        }
    }

    @ReactMethod
    fun getCurrentAccount(promise: Promise) {
        try {
            // Unlinked accounts are reported as anonymous and have no "phone" key. Linked ones
            // carry their phone and isAnonymous false.
            passport.currentGLAccountBlocking.let {
                promise.resolve(
                    Arguments.createMap().apply {
                        putString("uuid", it.uuid)
                        if (!it.isUnlinked) {
                            putString("phone", it.phone)
                        }
                        putBoolean("isAnonymous", it.isUnlinked)
                    }
                )
            }
        } catch (e: PassportAuthException) {
            handleException(e, promise)
        }
    }

    @ReactMethod
    fun getCurrentAccountAsync(promise: Promise) {
        // A null account rejects with "Account not found". Otherwise the map has the same shape as
        // getCurrentAccount's.
        passport.getCurrentGLAccountAsync {
            if (it == null) {
                promise.reject(Throwable("Account not found"))
                return@getCurrentGLAccountAsync
            }
            promise.resolve(
                Arguments.createMap().apply {
                    putString("uuid", it.uuid)
                    if (!it.isUnlinked) {
                        putString("phone", it.phone)
                    }
                    putBoolean("isAnonymous", it.isUnlinked)
                }
            )
        }
    }

    @ReactMethod
    fun sendAuthPhone(phone: String, promise: Promise) {
        // An error rejects the promise, and the labelled return stops it from also resolving. On
        // success, liveTime is passed back as an int.
        authPresenter.sendPhone(phone) { liveTime, error ->
            error?.let {
                promise.reject(it)
                return@sendPhone
            }
            promise.resolve(Arguments.createMap()
                .apply {
                    putInt("liveTime", liveTime)
                })
        }
    }

    @ReactMethod
    fun sendAuthCode(code: String, promise: Promise) {
        // This works like sendAuthPhone but reports a Boolean "result".
        authPresenter.sendCode(code) { result, error ->
            error?.let {
                promise.reject(it)
                return@sendCode
            }
            promise.resolve(Arguments.createMap()
                .apply {
                    putBoolean("result", result)
                })
        }
    }

    @ReactMethod
    fun getLinkedAccounts(promise: Promise) {
        try {
            // The array is filled and resolved inside the callback. An exception thrown in the
            // callback reaches the catch below only if the callback runs before getAccountsList
            // returns.
            val _resultAccounts = WritableNativeArray()
            passport.getAccountsList { _accounts ->
                _accounts.forEach { _account ->
                    if (!_account.isUnlinked) {
                        _resultAccounts.pushMap(Arguments.createMap().apply {
                            putString("phone", _account.phone)
                            putString("uuid", _account.uuid)
                            putString("accessToken", _account.token)
                            putString("access_token", _account.token)//для совместимости
                        })
                    }
                }
                promise.resolve(_resultAccounts)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject(e)
        }
    }

    @ReactMethod
    fun switchByPhone(inPhone: String, promise: Promise) {
        try {
            val phone = formatPhone(inPhone)
            val _list = StringBuilder()
            // filter runs the lambda on every account, so _list ends up with all phones while
            // matches are collected. With stored phones A and B and a formatted input equal to B,
            // _list is "A, B" and B is selected.
            val _accounts = passport.getAccountsList().filter { _account ->
                if (_list.isNotEmpty()) {
                    _list.append(", ")
                }
                _list.append(_account.phone)
                phone == _account.phone
            }

            // If two accounts share a phone, the first one in list order is used.
            if (_accounts.isNotEmpty()) {
                passport.setCurrentAccountBlocking(_accounts.get(0))

                promise.resolve(createEmptyPromiseResult(true))
            } else {
                // When nothing matches, the result is success false plus the searched phone and
                // the full list, for example in "[A, B]".
                promise.resolve(
                    createEmptyPromiseResult(false).apply {
                        putString("find", phone)
                        putString("in", "[$_list]")
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject(e)
        }
    }

    @ReactMethod
    fun switchByUid(uid: String, promise: Promise) {
        try {
            // This matches on uuid alone and takes the first match. A miss resolves success false
            // with no extra details.
            val _accounts = passport.getAccountsList().filter { _account ->
                uid == _account.uuid
            }
            if (_accounts.isNotEmpty()) {
                passport.setCurrentAccountBlocking(_accounts.get(0))

                promise.resolve(createEmptyPromiseResult(true))
            } else {
                promise.resolve(createEmptyPromiseResult(false))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject(e)
        }
    }
}
