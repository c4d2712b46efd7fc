/*
 * In addAccount, and in getAuthToken when no token is stored, callAuthenticator binds the app's
 * authenticator service on first use and hands it a response object. That object's onResult or
 * onError fills a DoneFuture, which callAuthenticator returns, and any callback is posted with
 * that same future. boundAuthenticator keeps the bound authenticator for every later call.
 */
package info.zalvirex.host

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.accounts.AuthenticatorException
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.accounts.OperationCanceledException
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccountManager
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * The system's part of AccountManager, which Robolectric leaves out: addAccount, and getAuthToken
 * when no token is stored, are handed to the authenticator of the app's service that answers
 * android.accounts.AccountAuthenticator, as Android binds it. Its result, or its error turned into
 * the exception Android's AccountManager gives, is the finished future; a callback is posted to
 * its handler, or to the main thread.
 */
@Implements(AccountManager::class)
class ShadowSystemAccountManager : ShadowAccountManager() {

    /**
     * The AccountManager being shadowed, used only to reach its private convertErrorToException.
     */
    @RealObject
    private lateinit var realAccountManager: AccountManager

    @Implementation
    override fun addAccount(accountType: String, authTokenType: String?, requiredFeatures: Array<String>?,
                            addAccountOptions: Bundle?, activity: Activity?,
                            callback: AccountManagerCallback<Bundle>?, handler: Handler?): AccountManagerFuture<Bundle> =
        callAuthenticator(callback, handler) { authenticator, response ->
            authenticator.addAccount(response, accountType, authTokenType, requiredFeatures, addAccountOptions ?: Bundle())
        }

    @Implementation
    override fun getAuthToken(account: Account, authTokenType: String, options: Bundle?, activity: Activity?,
                              callback: AccountManagerCallback<Bundle>?, handler: Handler?): AccountManagerFuture<Bundle> {
        // A stored token is answered by Robolectric's own ShadowAccountManager; only a missing
        // token reaches the authenticator.
        if (peekAuthToken(account, authTokenType) != null) {
            return super.getAuthToken(account, authTokenType, options, activity, callback, handler)
        }
        return callAuthenticator(callback, handler) { authenticator, response ->
            authenticator.getAuthToken(response, account, authTokenType, options ?: Bundle())
        }
    }

    private fun callAuthenticator(callback: AccountManagerCallback<Bundle>?, handler: Handler?,
                                  call: (IAccountAuthenticator, IAccountAuthenticatorResponse) -> Unit): AccountManagerFuture<Bundle> {
        val future = DoneFuture()
        call(authenticator(), object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(result: Bundle?) {
                // A null bundle becomes ERROR_CODE_INVALID_RESPONSE. A positive KEY_ERROR_CODE
                // becomes an error unless the bundle carries KEY_INTENT, in which case the bundle
                // is the result. getInt defaults to -1, so a bundle with no error code counts as a
                // result.
                val errorCode = result?.getInt(AccountManager.KEY_ERROR_CODE, -1) ?: -1
                if (result == null) onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle returned")
                else if (errorCode > 0 && !result.containsKey(AccountManager.KEY_INTENT)) onError(errorCode, result.getString(AccountManager.KEY_ERROR_MESSAGE))
                else future.bundle = result
            }

            override fun onRequestContinued() {}

            override fun onError(errorCode: Int, errorMessage: String?) {
                // Cancellation maps to OperationCanceledException; every other code goes through
                // AccountManager's own conversion, so callers get the same exception types the
                // real class would produce.
                future.error = if (errorCode == AccountManager.ERROR_CODE_CANCELED) OperationCanceledException(errorMessage)
                else convertErrorToException(errorCode, errorMessage)
            }
        })
        // Posted rather than run inline, to the given handler or else the main looper, so the
        // callback runs only once that looper is idled and after the future has been returned.
        callback?.let { (handler ?: Handler(Looper.getMainLooper())).post { it.run(future) } }
        return future
    }

    /**
     * Reflection on a private member of the real AccountManager; if no such method exists in the
     * Android version under test, getDeclaredMethod throws NoSuchMethodException.
     */
    private fun convertErrorToException(errorCode: Int, errorMessage: String?): Exception =
        AccountManager::class.java.getDeclaredMethod("convertErrorToException", Int::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(realAccountManager, errorCode, errorMessage) as Exception

    /**
     * Set after the first bind, so one service instance answers all later calls.
     */
    private var boundAuthenticator: IAccountAuthenticator? = null

    /** Bound once, on the main thread as Android binds services; callable from any thread. */
    private fun authenticator(): IAccountAuthenticator = boundAuthenticator
        ?: (if (Looper.myLooper() == Looper.getMainLooper()) bindAuthenticator()
        else FutureTask(::bindAuthenticator).also { Handler(Looper.getMainLooper()).post(it) }.get())
            .also { boundAuthenticator = it }

    private fun bindAuthenticator(): IAccountAuthenticator {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        val intent = Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.packageName)
        // Looks for a service of this package answering ACTION_AUTHENTICATOR_INTENT; single()
        // throws if there is none or more than one.
        val serviceInfo = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(serviceInfo.name) as Class<android.app.Service>
        // The service is created through Robolectric, and its onBind binder is wrapped as
        // IAccountAuthenticator, as the system would do after binding.
        val service = Robolectric.buildService(serviceClass, intent).create().get()
        return IAccountAuthenticator.Stub.asInterface(service.onBind(intent))
    }

    /** The future of a call that has already finished, unchecked errors as Android hands them on. */
    private class DoneFuture : AccountManagerFuture<Bundle> {
        var bundle: Bundle? = null
        var error: Exception? = null

        /**
         * An error takes precedence over a bundle; UnsupportedOperationException is wrapped in
         * AuthenticatorException, and other exceptions are thrown as they are.
         */
        override fun getResult(): Bundle = error?.let {
            throw if (it is UnsupportedOperationException) AuthenticatorException(it) else it
        } ?: bundle!!

        /**
         * The timeout is not used; this waits for nothing.
         */
        override fun getResult(timeout: Long, unit: TimeUnit?): Bundle = getResult()
        /**
         * Cannot be cancelled, and isDone is always true.
         */
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
    }
}
