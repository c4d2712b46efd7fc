/*
 * Wires the account manager, REST client and HTTP interceptor into one process-wide instance and
 * offers blocking and callback forms of account operations. configure builds that instance once,
 * and getInstance fails until it has run. Phone verification, logout and account switching call
 * the server first, then the local account manager, then re-send the push token, and last notify
 * the registered listeners. When the server answers ITEM_NOT_FOUND, the account is removed locally
 * before the exception is rethrown. The phone-add screens report back through a one-shot callback.
 */
package info.zalvirex.passport.accountmanagment

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context

import com.google.gson.GsonBuilder

import info.zalvirex.passport.formatPhone
import info.zalvirex.passport.R
import info.zalvirex.passport.RAMStorage
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.accountmanagment.models.Token
import info.zalvirex.passport.accountmanagment.rest.AnonAuthAndRefreshRestClient
import info.zalvirex.passport.accountmanagment.rest.IPassportRestClient
import info.zalvirex.passport.accountmanagment.rest.PassportRestClient
import info.zalvirex.passport.accountmanagment.rest.RequestInterceptor
import info.zalvirex.passport.accountslist.AccountsListActivity
import info.zalvirex.passport.common.BaseLogger
import info.zalvirex.passport.common.IAdditionalLogger
import info.zalvirex.passport.common.ILogger
import info.zalvirex.passport.phoneview.PhoneActivity

import java.util.Collections

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient

class GLPassport(private val appPackageName: String,
                 private val glAccountManager: IAccountManager,
                 private val api : IPassportRestClient,
                 private val logger: ILogger? = null)
	: RequestInterceptor.IHTTPEVentListener, RequestInterceptor.ITokenProvider {

    /**
     * Debug mode depends only on having a logger, and configure passes null unless the caller
     * gives one.
     */
    fun isDebugMode() = logger != null

    companion object InstanceHolder {

        const val TAG = "GLPassport"

        const val PASSPORT_NAME = "Digital City Account"

        const val ACCOUNT_TYPE = "info.zalvirex.passport"

        @Volatile
        private var instanceSingleton: GLPassport? = null

        @JvmStatic
        @JvmOverloads
        fun configure(context: Context, appVersion: String, logger: ILogger? = null, apiUrl: String? = null) : GLPassport
                = instanceSingleton ?: synchronized(this) {
            // Only the first call builds the instance. Later calls return it and ignore their
            // arguments, including a different logger or apiUrl. A logger that is also an
            // IAdditionalLogger is wrapped in BaseLogger, and any other logger is passed as is.
            instanceSingleton ?: createInstance(context, appVersion,
                    (logger as? IAdditionalLogger)?.let { BaseLogger(it) } ?: logger,
                    apiUrl).also { instanceSingleton = it }
        }

        private fun createInstance(context: Context, appVersion: String, logger: ILogger? = null, apiUrl : String? = null) : GLPassport {
            // One Gson, lenient and with this date pattern, is shared by the interceptor, the REST
            // client and the migrant, so all of them parse the same way.
            val gson = GsonBuilder()
                    .setLenient()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss").create()
            val appPackageName = context.packageName
            val accountMgr = AccountManager.get(context)
            val interceptor = RequestInterceptor(context.packageName, appVersion, gson, logger)

            // An explicit apiUrl overrides the resource URL and is also passed to the anonymous
            // client and the account manager.
            val passportAPiUrl = apiUrl ?: context.getString(R.string.auth_passport_auth_url)
            val api = PassportRestClient.InstanceHolder.config(passportAPiUrl, interceptor, gson, context.getString(R.string.auth_passport_client_secret), appPackageName, logger)

            val migrant = AccountMigrant(accountMgr, api, ACCOUNT_TYPE, appPackageName, PASSPORT_NAME, gson, logger)
            val anonClient = AnonAuthAndRefreshRestClient.getInstance(context, logger, passportAPiUrl)
            val accountMgrImpl = GLAccountManager(accountMgr, appPackageName, appVersion, gson, ACCOUNT_TYPE, PASSPORT_NAME, migrant, api, anonClient, logger, passportAPiUrl)
            // The interceptor exists before the GLPassport, so its listener and token provider are
            // attached here afterwards. requestInterceptor is lateinit and is set only on this
            // path, so registerOkHttpClientBuilder needs an instance built by configure.
            return GLPassport(appPackageName, accountMgrImpl, api, logger).also {
                // The lambda reads pushToken on each call, so the REST client sees the latest
                // value given to registerPushToken.
                api.pushTokenProvider = {
                    it.pushToken
                }
                interceptor.httpEventListener = it
                interceptor.tokenProvider = it
                it.requestInterceptor = interceptor

            }
        }

        /**
         * Throws IllegalStateException until configure has run once.
         */
        @JvmStatic
        fun getInstance(): GLPassport = instanceSingleton ?: throw  IllegalStateException("Instance Holder not configured ")

    }

	var phoneAddCallback: OnAddPhoneListener? = null
	// Listeners are told from a copy, so one may be added or removed while they are told.
	private val accountEventListeners: MutableList<AccountsEventListener> = Collections.synchronizedList(ArrayList<AccountsEventListener>())
	/**
	 * Stays null until registerPushToken is called, and while it is null updatePushToken sends
	 * nothing.
	 */
	internal var pushToken: String? = null
		private set

	internal lateinit var requestInterceptor: RequestInterceptor

    fun registerOkHttpClientBuilder(okHttpClientBuilder: OkHttpClient.Builder) = okHttpClientBuilder.addInterceptor (requestInterceptor)

	fun isMigrationNeeded() = glAccountManager.isMigrationNeeded()

	fun migrateBlocking() = glAccountManager.migrate()

	fun getTokenBlocking():String = glAccountManager.getTokenBlocking()

    /* called by request interceptor*/
    override  fun getToken() = getTokenBlocking()

    override fun invalidateToken() = glAccountManager.invalidateToken()

    /* called by request interceptor*/
    override fun currentAccountDeleted() = deleteAccountFromLocalDataBaseBlocking(currentGLAccountBlocking)


	/**
	 * Returns only the lifeTime field of the server response.
	 */
	fun sendAddPhoneNumberRequestBlocking(phone: String): Int = api.addPhoneNumber(phone).lifeTime

	/**
	 * The current account is read first. An unlinked one sends null as the third argument, and a
	 * linked one sends a fresh value from generateRandomUUID. The returned token is stored against
	 * the formatted phone, then the push token is re-sent and listeners get onAccountSelected with
	 * the resulting account.
	 */
	fun sendVerifySmsCodeRequestBlocking(phone: String, smsCode: String) {
        val token =
            if (currentGLAccountBlocking.isUnlinked) {
                api.verifyPhoneBySmsCode(phone, smsCode, null)
            } else {
                api.verifyPhoneBySmsCode(phone, smsCode, ZalviRexAccount.generateRandomUUID())
            }
        // A StringIndexOutOfBoundsException raised while formatting or storing the phone becomes
        // PassportAuthException code 2003, so callers handle one exception type.
        val account = try {
                glAccountManager.setPhoneBlocking(formatPhone(phone), token)
        }catch (e: StringIndexOutOfBoundsException) {
            val message = "Error when parse phone number $phone"
            val exception =  PassportAuthException(2003, message)
            logger?.e(TAG, message, exception)
            throw exception
        }
        updatePushToken()
        accountEventListeners.toList().forEach{ it.onAccountSelected(account) }
    }

	fun registerPushToken(pushDeviceID: String) {
        this.pushToken = pushDeviceID
		updatePushToken()
	}

    /**
     * Goes straight to the REST client and leaves the stored pushToken unchanged.
     */
    fun registerPushDeviceForCustomApp(pushDeviceID: String, appPackage: String, appVersion: String) =  api.registerPushDeviceId(pushDeviceID, appPackage, appVersion)

    private fun updatePushToken() {
        pushToken?.let { api.registerPushDeviceId(it) }
    }

    /**
     * Not cached: each read asks the account manager again, so two reads can differ if the account
     * changes between them.
     */
    val currentGLAccountBlocking: ZalviRexAccount
        get() = glAccountManager.getCurrentZalviRexAccountBlocking()

	@JvmSynthetic
	fun getCurrentGLAccountAsync(call: (ZalviRexAccount?) -> Unit) = glAccountManager.getCurrentZalviRexAccountAsync( call)

	fun syncZalviRexAccountBlocking(token: Token): ZalviRexAccount = glAccountManager.syncZalviRexAccountBlocking(token)

	@JvmSynthetic
	fun syncZalviRexAccountAsync(token: Token, call: (ZalviRexAccount?, Throwable?) -> Unit) = glAccountManager.syncZalviRexAccountAsync(token, call)

	/**
	 * The server logout runs first. If it throws, local state stays as it was, except that
	 * ITEM_NOT_FOUND removes the current account locally before the rethrow. The local logout runs
	 * only after success, and listeners receive the account it returns, which may be null.
	 */
	fun logoutBlocking() {
		try {
			api.logout()
        } catch (e: PassportAuthException) {
            if (e.code == PassportAuthException.ITEM_NOT_FOUND) deleteAccountFromLocalDataBaseBlocking(currentGLAccountBlocking)
            logger?.e(TAG, e)
            throw e
        }
		val accountLoggedOut = glAccountManager.logout()
		updatePushToken()
		accountEventListeners.toList().forEach { it.onAccountLogout(accountLoggedOut) }
	}

	@Throws(PassportAuthException::class)
	fun setCurrentAccountBlocking(acc: ZalviRexAccount) {
		try {
			// This IllegalStateException is not a PassportAuthException, so it passes the catch
			// below untouched.
			if (acc.phone == null)
                throw IllegalStateException("Account without phone number cannot be selected by user")

            // If the account already lists this app's package, the method returns early. Then
            // there is no server switch, no local change, no push token update and no
            // onAccountSelected.
            if (acc.appPackages.contains(appPackageName))
                return

            api.switchAccount(acc.uuid)
        } catch (e: PassportAuthException) {
            // On ITEM_NOT_FOUND the account is removed locally, with onAccountDeleted sent, before
            // the rethrow. Other codes leave it in place.
            if (e.code == PassportAuthException.ITEM_NOT_FOUND) deleteAccountFromLocalDataBaseBlocking(acc)
            logger?.e(TAG, e)
            throw e
        }
        glAccountManager.setCurrentAccount(acc)
		updatePushToken()
		accountEventListeners.toList().forEach { it.onAccountSelected(acc) }
	}

	/**
	 * The local copy is removed only after the server deletion succeeds. ITEM_NOT_FOUND removes it
	 * too, and the exception still reaches the caller.
	 */
	@Throws(PassportAuthException::class)
	fun deleteAccountBlocking(acc: ZalviRexAccount) {
		try {
			if (acc.phone == null)
                throw IllegalStateException("Account without phone number cannot be deleted by user")

            api.deleteAccount(acc.uuid)
		} catch (e: PassportAuthException) {
            if (e.code == PassportAuthException.ITEM_NOT_FOUND) {
                deleteAccountFromLocalDataBaseBlocking(acc)
            }
            logger?.e(TAG, e)
            throw e
		}
        deleteAccountFromLocalDataBaseBlocking(acc)
	}

	/**
	 * Used by explicit deletion, by logout and switch failures, and by the interceptor's
	 * currentAccountDeleted. The push token is re-sent only when the passed account was current
	 * for this app, checked after it was removed.
	 */
	fun deleteAccountFromLocalDataBaseBlocking(acc: ZalviRexAccount) {
		glAccountManager.deleteAccount(acc)
		 if(acc.isCurrent(appPackageName))
			updatePushToken()

        accountEventListeners.toList().forEach{ it.onAccountDeleted(acc)}
	}

	/**
	 * One-shot: the callback fires once and is cleared, so a later success or cancel does nothing
	 * until requestDefaultPhoneAddView sets a new one.
	 */
	fun onPhoneAddSuccess(phone: String?){
		phoneAddCallback?.let {
			it.onAddPhoneSuccess(phone)
			phoneAddCallback = null
		}
	}

	fun onPhoneAddCancel(){
		phoneAddCallback?.let {
			it.onAddPhoneCancel()
			phoneAddCallback = null
		}
	}

    /**
     * Uses the same unlinked check that chooses the third argument in
     * sendVerifySmsCodeRequestBlocking.
     */
    fun isAnonymousBlocking() = currentGLAccountBlocking.isUnlinked

    /**
     * Passes a null listener, so any pending phoneAddCallback is dropped.
     */
    fun requestDefaultPhoneAddView(context: Context, listenerId: String? = null) = requestDefaultPhoneAddView(context, null, listenerId, null)

    /**
     * Overwrites the previous callback without calling it. An Activity context opens the screen
     * for a result and ignores asNewTask. Any other context uses asNewTask to choose between the
     * two plain show calls.
     */
    @JvmOverloads
    fun requestDefaultPhoneAddView(context: Context, listener: OnAddPhoneListener? = null, listenerId: String? = null, params: PhoneActivity.Params? = null, asNewTask: Boolean = false) {
        phoneAddCallback = listener

        if(context is Activity) {
            PhoneActivity.showForResult(context, listenerId, null, params)
        } else {
			if(asNewTask) {
                PhoneActivity.showAsNewTask(context, listenerId, params)
			} else {
                PhoneActivity.show(context, listenerId, params)
			}

        }

    }

    fun showAccountsListView(context: Context, listenerId: String? = null) = AccountsListActivity.show(context, listenerId)

	fun getAccountsList(): List<ZalviRexAccount> = glAccountManager.getAccountsList()

	fun getAccountsList(call: (List<ZalviRexAccount>) -> Unit) = glAccountManager.getAccountsList(call)

	/**
	 * Duplicates are skipped, so each listener is told once per event.
	 */
	fun addAccountEventListener(listener: AccountsEventListener) {
		if (!accountEventListeners.contains(listener)) accountEventListeners.add(listener)
	}

	fun removeAccountEventListener(listener: AccountsEventListener) {
		if (accountEventListeners.contains(listener)) accountEventListeners.remove(listener)
	}

	/**
	 * The returned id is a random UUID with the current time in milliseconds, used as the RAMStorage
	 * key.
	 */
	fun registerListener(listener: Any) = ZalviRexAccount.generateRandomUUID().also { id ->  RAMStorage.put(id, listener) }

	/**
	 * Set by requestDefaultPhoneAddView and called through onPhoneAddSuccess or onPhoneAddCancel,
	 * at most once per request.
	 */
	interface OnAddPhoneListener {
		fun onAddPhoneSuccess(phone: String?)
		fun onAddPhoneCancel()
	}

	/**
	 * Called on the thread that ran the blocking operation, after the account manager has been
	 * updated.
	 */
	interface AccountsEventListener {
		fun onAccountLogout(account: ZalviRexAccount?)
		fun onAccountDeleted(account: ZalviRexAccount)
		fun onAccountSelected(account: ZalviRexAccount)
	}
}
