/*
 * Calls the passport auth backend for anonymous sign-in and token refresh, and turns each reply
 * into a Token or a PassportAuthException. getInstance builds one shared client from OkHttp,
 * optional body logging, a lenient Gson and the Retrofit service, and returns that same object on
 * every later call. Both calls block on the calling thread and send the headers from
 * createHeaders. A non-success status or empty body goes through handleException, and an
 * IOException becomes NETWORK_ERROR; when a logger is set, each failure is logged before it is
 * thrown.
 */
package info.zalvirex.passport.accountmanagment.rest

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

import info.zalvirex.passport.R
import info.zalvirex.passport.accountmanagment.models.AnonAuthRequest
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.accountmanagment.models.RefreshRequest
import info.zalvirex.passport.accountmanagment.models.Token
import info.zalvirex.passport.common.ILogger

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AnonAuthAndRefreshRestClient(private val restService: AnonAuthAndRefreshService,
                                   private val clientSecret: String,
                                   private val gson: Gson,
                                   private val logger: ILogger? = null) :
    IAnonAuthAndRefreshRestClient {

    companion object InstanceHolder {

        const val TAG = "AnonAuthAndRefreshRestClient"

        /**
         * Volatile so that a thread reading without the lock sees an instance that another thread
         * stored inside it.
         */
        @Volatile private var instanceSingleton: AnonAuthAndRefreshRestClient? = null

        @JvmStatic
        @JvmOverloads
        @JvmName("getInstance")
        fun getInstance(context: Context, logger: ILogger? = null, apiUrl: String? = null): AnonAuthAndRefreshRestClient {
            // Double-checked: the unlocked read serves the common case, and the second read inside
            // the lock stops two first callers from each building a client. Once an instance
            // exists, the context, logger and apiUrl of later calls are ignored.
            return instanceSingleton ?: synchronized(this) {
                instanceSingleton ?: run {

                    // An explicit apiUrl wins over the string resource; Retrofit rejects a base
                    // URL whose path does not end in a slash.
                    val baseApiUrl = apiUrl ?: context.getString(R.string.auth_passport_auth_url)
                    val clientSecret = context.getString(R.string.auth_passport_client_secret)

                    // All three timeouts use Const.CONNECTION_TIMEOUT, so connecting, reading and
                    // writing may each take up to 20 seconds.
                    val okHttpClientBuilder = OkHttpClient.Builder().apply {
                        this.connectTimeout(Const.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                        this.readTimeout(Const.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                        this.writeTimeout(Const.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                    }

                    // The interceptor is added only when a logger is given; at BODY level it hands
                    // every request and response line, header and body to logger.v under the tag
                    // PASSPORT_REST.
                    logger?.let {
                        val httpLoggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message ->
                            logger.v("PASSPORT_REST", message)
                        }).apply {
                            this.level = HttpLoggingInterceptor.Level.BODY
                        }
                        okHttpClientBuilder.addInterceptor(httpLoggingInterceptor)
                    }

                    // Lenient parsing accepts slightly malformed JSON, and this same Gson is
                    // handed to the client for parsing error bodies.
                    val gson = GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                    val retrofit = Retrofit.Builder().baseUrl(baseApiUrl)
                        .addConverterFactory(GsonConverterFactory.create(gson)).client(okHttpClientBuilder.build()).build()

                    val authService = retrofit.create(AnonAuthAndRefreshService::class.java)

                    val newInstance = AnonAuthAndRefreshRestClient(authService, clientSecret, gson, logger)
                    instanceSingleton = newInstance

                    // run and synchronized are inline, so this return leaves getInstance directly
                    // and the lock is released on the way out.
                    return newInstance
                }
            }
        }
    }

    /**
     * Sends the refresh token in a blocking PUT and returns the Token as parsed; unlike anonAuth,
     * its uuid is not filled in here.
     */
    @Throws(PassportAuthException::class)
    override fun refreshToken(refreshToken: String, appPackage: String, appVersion: String): Token {
        logger?.i(TAG, "Refresh token: app=$appPackage; ver=$appVersion")

        try {

            val request = RefreshRequest(refreshToken)
            val refreshTokenResponse = restService.refreshToken(request, createHeaders(appPackage, appVersion)).execute()

            // A 2xx reply with a null body also falls through to the error path, where errorBody()
            // is null, so handleException reports an empty response body.
            if (refreshTokenResponse.isSuccessful) {
                val token = refreshTokenResponse.body()
                if (token != null) {
                    logger?.i(TAG, "Token received")

                    // Return new token
                    return token
                }
            }
            throw handleException(gson, refreshTokenResponse.errorBody()?.string()).also { logger?.e(TAG, it) }

        } catch (exception: IOException) {
            // IOException covers connection failures and timeouts in execute() and read errors in
            // errorBody().string(); its message, which may be null, becomes the exception message.
            throw PassportAuthException(PassportAuthException.NETWORK_ERROR, exception.message)
                .also { logger?.e(TAG, it) }
        }
    }

    /**
     * Posts the client secret with the given uuid and stamps that uuid onto the returned Token,
     * replacing any uuid the body held.
     */
    @Throws(PassportAuthException::class)
    override fun anonAuth(uuid: String, appPackage: String, appVersion: String): Token {
        logger?.i(TAG, "Anon auth: uuid=$uuid; app=$appPackage; ver=$appVersion")

        try {

            val request = AnonAuthRequest(clientSecret, uuid)
            val anonAuthResponse = restService.anonAuth(request, createHeaders(appPackage, appVersion)).execute()

            if (anonAuthResponse.isSuccessful) {
                val token = anonAuthResponse.body()
                if (token != null) {
                    return token.apply {
                        this.uuid = uuid
                    }
                }
            }
            throw handleException(gson, anonAuthResponse.errorBody()?.string()).also { logger?.e(TAG, it) }

        } catch (exception: IOException) {
            throw PassportAuthException(PassportAuthException.NETWORK_ERROR, exception.message)
                .also { logger?.e(TAG, it) }
        }
    }

    /**
     * Turns the error JSON into the exception. Text that is not valid JSON gives code 2003 with
     * the parser message, and no body or an empty one code 2003 too.
     */
    private fun handleException(gson: Gson, errorBody: String?): PassportAuthException {
        return try {
            gson.fromJson(errorBody, PassportAuthException::class.java)
                ?: PassportAuthException(PassportAuthException.ERROR_PARSE_BACKEND_JSON, "Empty response body")
        } catch (exception: JsonSyntaxException) {
            PassportAuthException(PassportAuthException.ERROR_PARSE_BACKEND_JSON, exception.message)
        }
    }

    private fun createHeaders(appPackage: String, appVersion: String): MutableMap<String, String> {
        return mutableMapOf(Const.HEADER_ACCEPT_KEY to Const.HEADER_ACCEPT_VALUE,
            Const.HEADER_PACKAGE_KEY to appPackage, Const.HEADER_APP_VERSION_KEY to appVersion,
            Const.HEADER_PLATFORM_ID_KEY to Const.HEADER_PLATFORM_ID_VALUE)
    }
}
