/*
 * Declares the passport account endpoints as Retrofit calls, each returning a Call for the caller
 * to execute or enqueue. Paths come from Const, and the request models are sent as the JSON body.
 */
package info.zalvirex.passport.accountmanagment.rest

import info.zalvirex.passport.accountmanagment.models.AccountInfo
import info.zalvirex.passport.accountmanagment.models.AddPhoneRequest
import info.zalvirex.passport.accountmanagment.models.LifeTime
import info.zalvirex.passport.accountmanagment.models.RegisterPushDeviceRequest
import info.zalvirex.passport.accountmanagment.models.SwitchAccountRequest
import info.zalvirex.passport.accountmanagment.models.Token
import info.zalvirex.passport.accountmanagment.models.VerifySMSCodeRequest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

internal interface RestService {
    @POST(Const.ADD_PHONE_NUMBER)
    fun addPhoneNumber(@Body phone: AddPhoneRequest?): Call<LifeTime?>

    @POST(Const.VERIFY_PHONE_BY_SMS)
    fun verifySMSCode(@Body params: VerifySMSCodeRequest?): Call<Token?>

    /**
     * Supplying the token header here makes RequestInterceptor send this request with that token
     * and skip its own token lookup and 401 refresh.
     */
    @GET(Const.ACCOUNT_INFO)
    fun getAccountInfo(@Header(Const.HEADER_ACCESS_TOKEN_KEY) keyToken: String?): Call<AccountInfo?>

    /**
     * With no token header, RequestInterceptor attaches the provider's token and handles a 401 by
     * refreshing.
     */
    @GET(Const.ACCOUNT_INFO)
    fun getAccountInfo(): Call<AccountInfo?>

    @GET(Const.LOGOUT)
    fun logout(): Call<Void?>

    /**
     * Package and version are passed explicitly as headers rather than relying only on the
     * interceptor's defaults.
     */
    @POST(Const.PUSH)
    fun registerPushDeviceIdForCustomApp(
        @Body phone: RegisterPushDeviceRequest?,
        @Header(Const.HEADER_PACKAGE_KEY) appPackage: String?,
        @Header(Const.HEADER_APP_VERSION_KEY) appVersion: String?
    ): Call<Void?>

    @POST(Const.PUSH)
    fun registerPushDeviceId(@Body body: RegisterPushDeviceRequest?): Call<Void?>

    @POST(Const.SWITCH)
    fun switchAccount(@Body phone: SwitchAccountRequest?): Call<Void?>

    /**
     * The uuid fills the {uuid} placeholder in the Const.DELETE path.
     */
    @DELETE(Const.DELETE)
    fun deleteAccount(@Path("uuid") uuid: String?): Call<Void?>
}
