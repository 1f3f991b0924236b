/*
 * Builds the AppApi Retrofit client on one shared OkHttpClient. That client logs headers only in
 * debug builds and allows thirty seconds each to connect and to read. Each createAppApi call makes
 * a new Retrofit instance but reuses the same client, so every API built here shares its
 * connection pool and logging.
 */
package com.drarira.appmanager.data.api

import com.drarira.appmanager.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiModule {

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Bodies carry device tokens and personal data: log headers only, and only in debug builds
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.HEADERS else HttpLoggingInterceptor.Level.NONE
        // Keep bearer tokens out of the logs
        redactHeader("Authorization")
    }

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun createAppApi(baseUrl: String): AppApi {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl.trim().let { if (it.endsWith("/")) it else "$it/" })
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(AppApi::class.java)
    }
}
