/*
 * Wraps a Retrofit service over one OkHttp client to make blocking calls to the passport backend.
 * The constructor builds the client and service once, and every method then builds a request
 * model, runs it with execute() on the calling thread and maps the outcome. A 2xx response is a
 * success, and a non-2xx error body is parsed by handleException into a PassportAuthException.
 * Most methods also turn an IOException into a NETWORK_ERROR exception, while the push
 * registration methods swallow every failure and return false. The companion holds one shared
 * instance, which config must create before getInstance can return it.
 */
package info.zalvirex.passport.accountmanagment.rest

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import info.zalvirex.passport.accountmanagment.models.AccountInfo
import info.zalvirex.passport.accountmanagment.models.AddPhoneRequest
import info.zalvirex.passport.accountmanagment.models.LifeTime
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.accountmanagment.models.RegisterPushDeviceRequest
import info.zalvirex.passport.accountmanagment.models.SwitchAccountRequest
import info.zalvirex.passport.accountmanagment.models.Token
import info.zalvirex.passport.accountmanagment.models.VerifySMSCodeRequest
import info.zalvirex.passport.common.ILogger

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A null requestInterceptor adds no extra interceptor, and a null logger turns off both the log
 * calls and the HTTP body logging.
 */
class PassportRestClient(
    apiURL: String,
    requestInterceptor: Interceptor?,
    val gson: Gson,
    private val clientSecret: String,
    private val packageName: String,
    private val logger: ILogger? = null
) : IPassportRestClient {

    private val retrofit: Retrofit
    private val restService: RestService
    /**
     * Read on each addPhoneNumber call, so it can be set after construction; if it is unset or
     * returns null, the request carries a null push token.
     */
    var pushTokenProvider: (() -> String?)? = null


    /**
     * The same Const.CONNECTION_TIMEOUT value, in seconds, bounds connect, read and write, so each
     * execute() blocks at most that long per phase before an IOException.
     */
    init {
        val httpClient = OkHttpClient
            .Builder()
            .connectTimeout(Const.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(Const.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(Const.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
        // At BODY level the full headers and bodies of every request and response go to logger.d
        // under TAG.
        if (logger != null) {
            val loggingInterceptor =
                HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { logger?.d(TAG, it) })
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            httpClient.addInterceptor(loggingInterceptor)
        }
        // OkHttp runs application interceptors in the order they are added, so the logging
        // interceptor sees each request before requestInterceptor changes it.
        if (requestInterceptor != null) {
            httpClient.addInterceptor(requestInterceptor)
        }
       // Retrofit rejects a base URL whose path does not end in '/', so a malformed apiURL makes
       // construction throw.
       retrofit = Retrofit.Builder()
            .baseUrl(apiURL)
            .addConverterFactory(
                GsonConverterFactory.create(
                    gson
                )
            )
            .client(httpClient.build())
            .build()
        // restService is the only route to the backend; every method below calls it and then
        // execute().
        restService = retrofit.create(RestService::class.java)
    }

    @Throws(PassportAuthException::class)
    override fun addPhoneNumber(phone: String): LifeTime {
        logger?.i(TAG, "Add phone: $phone")
        return try {
            // The request names this client's packageName and the SMS delivery type.
            val response = restService
                .addPhoneNumber(AddPhoneRequest(phone, packageName, AddPhoneRequest.SMS, pushToken = pushTokenProvider?.invoke()))
                .execute()
            // A 2xx with an empty body is treated as failure, and the error body is then null,
            // which gives code 2003.
            if (response.isSuccessful && response.body() != null) {
                return response.body()!!
            }
            // Reached for any non-2xx status, and also for a 2xx with no body.
            val ex = handleException(gson, response.errorBody()?.string())
            logger?.e(TAG, ex)
            throw ex
        } catch (t: IOException) {
            val ex = PassportAuthException(PassportAuthException.NETWORK_ERROR, t.message)
            logger?.e(TAG, t.message, ex)
            throw ex
        }
    }

    @Throws(PassportAuthException::class)
    override fun verifyPhoneBySmsCode(phone: String, smsCode: String, anonUUID: String?): Token {
        logger?.i(TAG, "Verify: phone=$phone; uuid=$anonUUID")
        return try {
            // Sends clientSecret with the phone and code; anonUUID may be null when there is no
            // anonymous account to pass along.
            val response = restService
                .verifySMSCode(
                    VerifySMSCodeRequest(
                        phone,
                        smsCode,
                        clientSecret,
                        anonUUID
                    )
                )
                .execute()
            if (response.isSuccessful && response.body() != null) {
                return response.body()!!
            }
            val ex = handleException(gson, response.errorBody()?.string())
            logger?.e(TAG, ex)
            throw ex
        } catch (t: IOException) {
            val ex = PassportAuthException(PassportAuthException.NETWORK_ERROR, t.message)
            logger?.e(TAG, t.message, ex)
            throw ex
        }
    }

    /**
     * Catches Throwable, so a network error, a non-2xx status or any other failure all give false
     * and nothing is thrown.
     */
    override fun registerPushDeviceId(pushDeviceID: String): Boolean {
        logger?.i(TAG, "Register pushes: token=$pushDeviceID")
        var result = false
        try {
            val response = restService
                .registerPushDeviceId(RegisterPushDeviceRequest(pushDeviceID))
                .execute()
            result = response.isSuccessful
        } catch (t: Throwable) {
            logger?.e(TAG, t)
        }
        return result
    }

    /**
     * Same as the one-argument form, but it calls the custom-app endpoint and passes the given
     * appPackage and appVersion instead of this client's packageName.
     */
    override fun registerPushDeviceId(pushDeviceID: String, appPackage: String, appVersion: String): Boolean {
        logger?.i(TAG, "Register pushes: token=$pushDeviceID; app=$appPackage; ver=$appVersion")
        var result = false
        try {
            val response = restService
                .registerPushDeviceIdForCustomApp(RegisterPushDeviceRequest(pushDeviceID), appPackage, appVersion)
                .execute()
            result = response.isSuccessful
        } catch (t: Throwable) {
            logger?.e(TAG, t)
        }
        return result
    }

    @Throws(PassportAuthException::class)
    override fun deleteAccount(uuid: String) {
        logger?.i(TAG, "Delete account: uuid=$uuid")
        try {
            val response = restService
                .deleteAccount(uuid)
                .execute()

            // Any 2xx counts as success here, and the response body is not read.
            if (!response.isSuccessful) {
                val ex = handleException(gson, response.errorBody()?.string())
                logger?.e(TAG, ex)
                throw ex
            }
        } catch (t: IOException) {
            val ex = PassportAuthException(PassportAuthException.NETWORK_ERROR, t.message)
            logger?.e(TAG, t.message, ex)
            throw ex
        }
    }

    @Throws(PassportAuthException::class)
    override fun logout() {
        logger?.i(TAG, "Logout")
        try {
            val response = restService
                .logout()
                .execute()

            if (!response.isSuccessful) {
                val ex = handleException(gson, response.errorBody()?.string())
                logger?.e(TAG, ex)
                throw ex
            }
        } catch (t: IOException) {
            val ex = PassportAuthException(PassportAuthException.NETWORK_ERROR, t.message)
            logger?.e(TAG, t.message, ex)
            throw ex
        }
    }

    @Throws(PassportAuthException::class)
    override fun switchAccount(uuid: String) {
        logger?.i(TAG, "Switch account: uuid=$uuid")
        try {
            // The uuid is sent in a SwitchAccountRequest body, unlike deleteAccount, which passes
            // it directly.
            val response = restService
                .switchAccount(SwitchAccountRequest(uuid))
                .execute()

            if (!response.isSuccessful) {
                val ex = handleException(gson, response.errorBody()?.string())
                logger?.e(TAG, ex)
                throw ex
            }
        } catch (t: IOException) {
            val ex = PassportAuthException(PassportAuthException.NETWORK_ERROR, t.message)
            logger?.e(TAG, t.message, ex)
            throw ex
        }
    }

    @Throws(PassportAuthException::class, IOException::class)
    override fun getAccountInfo(): AccountInfo {
        logger?.i(TAG, "Get account info")
        // Nothing catches the call here, so an IOException reaches the caller as is, as the
        // @Throws declares.
        val response = restService
            .getAccountInfo()
            .execute()

        if (response.isSuccessful && response.body() != null) {
            return response.body()!!
        }

        val ex = handleException(gson, response.errorBody()?.string())
        logger?.e(TAG, ex)
        throw ex
    }

    @Throws(PassportAuthException::class, IOException::class)
    override fun getAccountInfo(accessToken: String): AccountInfo {
        logger?.i(TAG, "Get account info")
        // Same flow as the overload above, but the access token is passed explicitly to the
        // service call.
        val response = restService
            .getAccountInfo(accessToken)
            .execute()

        if (response.isSuccessful && response.body() != null) {
            return response.body()!!
        }

        val ex = handleException(gson, response.errorBody()?.string())
        logger?.e(TAG, ex)
        throw ex
    }

    /**
     * Parses the error body JSON into PassportAuthException; malformed JSON becomes code 2003
     * carrying the parser message, and no body or an empty one code 2003 too.
     */
    private fun handleException(
        gson: Gson,
        errorBody: String?
    ): PassportAuthException {
        var exception: PassportAuthException
        try {
            // Gson returns null rather than throwing when the input is null, which is what the
            // elvis fallback catches.
            exception = gson.fromJson(errorBody, PassportAuthException::class.java)
                ?: PassportAuthException(PassportAuthException.ERROR_PARSE_BACKEND_JSON, "Empty response body")
        } catch (e: JsonSyntaxException) {
            exception =
                PassportAuthException(PassportAuthException.ERROR_PARSE_BACKEND_JSON, e.message)
        }
        return exception
    }

    /**
     * Holds one process-wide client, built lazily by config and read by getInstance.
     */
    companion object InstanceHolder {
        const val TAG = "PASSPORT_REST"

        @Volatile
        private var instanceSingleton: PassportRestClient? = null

        @JvmStatic
        fun config(
            authAPIBaseUrl: String,
            requestInterceptor: RequestInterceptor,
            gson: Gson,
            clientSecret: String,
            pkgName: String,
            logger: ILogger? = null
        ): PassportRestClient {
            // Fast path without locking; @Volatile makes an instance written inside the lock
            // visible to other threads here.
            if (instanceSingleton != null) {
                return instanceSingleton!!
            }

            synchronized(InstanceHolder) {
                // Checked again under the lock so that two threads racing through the fast path
                // build only one client.
                if (instanceSingleton != null) {
                    return instanceSingleton!!
                }

                // Only the first successful config call uses its arguments; later calls return
                // this instance and ignore theirs.
                instanceSingleton = PassportRestClient(
                    authAPIBaseUrl,
                    requestInterceptor,
                    gson,
                    clientSecret,
                    pkgName,
                    logger
                )
                return instanceSingleton!!
            }
        }

        @JvmStatic
        @Throws(IllegalStateException::class)
        fun getInstance(): PassportRestClient {
            // config must run first; until it does, every call throws.
            if (instanceSingleton == null) {
                throw IllegalStateException("Instance Holder not configured ")
            }

            return instanceSingleton!!
        }
    }
}
