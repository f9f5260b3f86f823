/*
 * Holds one Retrofit ApiService with Gson conversion for the last base URL. The service is rebuilt
 * only when a different URL is asked for or updateBaseUrl is called directly.
 */
package com.app.ukelwebservice

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private var baseUrl: String? = null
    /**
     * Null until the first non-null URL arrives.
     */
    private var apiService: ApiService? = null

    /**
     * The service for baseUrl; a null baseUrl keeps the current one.
     */
    fun getApiService(baseUrl: String?): ApiService? {
        if (baseUrl != null && baseUrl != this.baseUrl) {
            updateBaseUrl(baseUrl)
        }
        return apiService
    }

    fun updateBaseUrl(url: String) {
        baseUrl = url
        // Always builds a new service, even for the same URL. Retrofit rejects a base URL that
        // does not end in '/'.
        apiService = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
