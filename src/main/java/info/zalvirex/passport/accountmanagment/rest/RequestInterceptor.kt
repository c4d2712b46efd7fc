/*
 * Adds the package, app version, accept and platform headers to each outgoing request, plus the
 * access token that tokenProvider returns at that moment. On a 401, one thread takes the lock and
 * reads the error body. It then either reports a deleted account through httpEventListener or
 * invalidates the token and sends the request again. Any other thread that gets a 401 at the same
 * time waits for that refresh to finish and then resends with the provider's current token. Both
 * collaborators are mutable properties; when tokenProvider is null, requests go out without a
 * token header.
 */
package info.zalvirex.passport.accountmanagment.rest

import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.common.ILogger

import java.io.IOException
import java.util.concurrent.locks.ReentrantLock

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class RequestInterceptor(
    private val appPackage: String,
    private val appVersion: String,
    private val gson: Gson,
    private val logger: ILogger? = null
) :
    Interceptor {
    var httpEventListener: IHTTPEVentListener? = null
    var tokenProvider: ITokenProvider? = null
    private val lock = ReentrantLock()

    @Throws(
        IOException::class,
        AuthenticatorException::class,
        OperationCanceledException::class,
        PassportAuthException::class
    )
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // A request that names its own token (getAccountInfo(accessToken)) is sent with it, and its
        // 401 goes back to its caller.
        if (original.header(Const.HEADER_ACCESS_TOKEN_KEY) != null) return chain.proceed(addHeadersWithToken(original, null))
        // The token is read from the provider on every request, so a token renewed by another
        // thread is picked up here.
        val request = addHeadersWithToken(original, token)
        var response = chain.proceed(request)
        if (response.code() == 401) {
            // tryLock lets only one concurrent 401 run the refresh; every other thread takes the
            // else branch instead of refreshing again.
            if (lock.tryLock()) {
                // The lock is released however the refresh ends, so later 401s don't wait forever.
                try {
                    // peekBody copies the body without consuming it, so the 401 response can still
                    // be returned intact when the account is deleted.
                    val responseBody = response.peekBody(Long.MAX_VALUE)
                    // A body that is empty or not JSON names no code, and the token is renewed.
                    val exception = try {
                        gson.fromJson(
                            responseBody.string(),
                            PassportAuthException::class.java
                        )
                    } catch (e: JsonSyntaxException) {
                        null
                    }
                    // Error code 7: the current account has been deleted
                    if (exception?.code == PassportAuthException.ACCOUNT_NOT_FOUND) {
                        // No retry happens here; the original 401 response is returned to the
                        // caller.
                        httpEventListener?.currentAccountDeleted()
                    } else {
                        tokenProvider?.invalidateToken()
                        response.close()
                        // The token is invalidated before it is read again, so the retry can carry
                        // a new token; the retry is sent once, and a second 401 is returned as is.
                        response = chain.proceed(addHeadersWithToken(original, token))
                    }
                } finally {
                    lock.unlock()
                }
            } else {
                // Lock then unlock only waits out the refreshing thread; nothing is held while the
                // retry below runs.
                lock.lock()
                lock.unlock()
                // Retry the request
                response.close()
                response = chain.proceed(addHeadersWithToken(original, token))
            }
        }
        return response
    }

    private fun addHeadersWithToken(original: Request, apiToken: String?): Request {
        if (logger != null) {
            // The token value is logged only as "***" or "null".
            logger.d("RI", "Url: " + original.url().toString() + "; Token: " + (if (apiToken == null) "null" else "***"))
        }
        // addHeader appends to any header of the same name already on the request, while header
        // replaces it.
        val requestBuilder = original.newBuilder()
            .addHeader(Const.HEADER_PACKAGE_KEY, appPackage)
            .addHeader(Const.HEADER_APP_VERSION_KEY, appVersion)
            .header(Const.HEADER_ACCEPT_KEY, Const.HEADER_ACCEPT_VALUE)
            .header(Const.HEADER_PLATFORM_ID_KEY, Const.HEADER_PLATFORM_ID_VALUE)
            .header(Const.HEADER_PLATFORM_NAME_KEY, Const.HEADER_PLATFORM_NAME_VALUE)
            .method(original.method(), original.body())
        // With a null token, any access token header already on the original request stays as it
        // was.
        if (apiToken != null) {
            requestBuilder.header(Const.HEADER_ACCESS_TOKEN_KEY, apiToken)
        }
        return requestBuilder.build()
    }

    /**
     * currentAccountDeleted runs on the calling network thread inside intercept, and any exception
     * it throws propagates out of the call.
     */
    interface IHTTPEVentListener {
        @Throws(
            AuthenticatorException::class,
            OperationCanceledException::class,
            PassportAuthException::class,
            IOException::class
        )
        fun currentAccountDeleted()
    }

    interface ITokenProvider {
        fun invalidateToken()

        @Throws(PassportAuthException::class)
        fun getToken(): String?
    }

    /**
     * Evaluated on each access, so it returns null whenever tokenProvider is unset.
     */
    private val token: String?
        get() {
            return tokenProvider?.getToken()
        }
}
