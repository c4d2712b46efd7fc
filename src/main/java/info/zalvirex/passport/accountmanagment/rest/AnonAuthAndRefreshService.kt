/*
 * Retrofit interface for the refresh and anonymous sign-in endpoints, with paths taken from Const.
 * Each method returns an unstarted Call: the caller runs it with execute() or enqueue(), and the
 * header map is added to that one request.
 */
package info.zalvirex.passport.accountmanagment.rest

import info.zalvirex.passport.accountmanagment.models.AnonAuthRequest
import info.zalvirex.passport.accountmanagment.models.RefreshRequest
import info.zalvirex.passport.accountmanagment.models.Token

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT

interface AnonAuthAndRefreshService {

    @PUT(Const.REFRESH_TOKEN)
    fun refreshToken(@Body request: RefreshRequest, @HeaderMap headers: Map<String, String>): Call<Token>

    @POST(Const.ANON_AUTH)
    fun anonAuth(@Body request: AnonAuthRequest, @HeaderMap headers: Map<String, String>): Call<Token>
}
