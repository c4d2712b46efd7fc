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

/**
 * Paths have no leading slash, so Retrofit resolves them under the base URL's path.
 */
internal interface RestService {
    @POST("auth")
    fun addPhoneNumber(@Body phone: AddPhoneRequest?): Call<LifeTime?>

    @POST("auth/token/sms/v2")
    fun verifySMSCode(@Body params: VerifySMSCodeRequest?): Call<Token?>

    @GET("account/phone")
    fun getAccountInfo(@Header("access_token") keyToken: String?): Call<AccountInfo?>

    @GET("account/phone")
    fun getAccountInfo(): Call<AccountInfo?>

    @GET("auth/account/logout")
    fun logout(): Call<Void?>

    @POST("auth/token/device")
    fun registerPushDeviceIdForCustomApp(
        @Body phone: RegisterPushDeviceRequest?,
        @Header("package") appPackage: String?,
        @Header("version") appVersion: String?
    ): Call<Void?>

    @POST("auth/token/device")
    fun registerPushDeviceId(@Body body: RegisterPushDeviceRequest?): Call<Void?>

    @POST("auth/account/switch")
    fun switchAccount(@Body phone: SwitchAccountRequest?): Call<Void?>

    @DELETE("auth/account/{uuid}")
    fun deleteAccount(@Path("uuid") uuid: String?): Call<Void?>
}
