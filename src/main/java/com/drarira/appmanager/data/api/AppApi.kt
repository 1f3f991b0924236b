/*
 * Declares the backend's HTTP endpoints as suspend functions that return Retrofit Response
 * wrappers, so callers check the status code and body themselves. The two registration calls send
 * no Authorization header. The app, version and token calls take the whole header value from the
 * caller.
 */
package com.drarira.appmanager.data.api

import com.drarira.appmanager.data.model.App
import com.drarira.appmanager.data.model.AppVersion
import com.drarira.appmanager.data.model.RegisterRequest
import com.drarira.appmanager.data.model.RegisterResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AppApi {

    /**
     * Retrofit leaves out any query parameter whose value is null, so a caller can send any mix of
     * the three identifiers.
     */
    @GET("api/register/status")
    suspend fun getRegisterStatus(
        @Query("androidId") androidId: String? = null,
        @Query("serialNumber") serialNumber: String? = null,
        @Query("macAddress") macAddress: String? = null
    ): Response<RegisterResponse>

    @POST("api/register")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>

    @GET("api/apps")
    suspend fun getApps(@Header("Authorization") authorization: String): Response<List<App>>

    @GET("api/apps/{id}/versions")
    suspend fun getVersions(
        @Header("Authorization") authorization: String,
        @Path("id") appId: Int
    ): Response<List<AppVersion>>

    @POST("api/devices/fcm-token")
    suspend fun registerFcmToken(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, String>
    ): Response<Unit>

}
