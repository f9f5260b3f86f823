/*
 * Implements the file repository by wrapping Retrofit callbacks in RxJava Singles. Each method
 * builds an API service for the given base URL, enqueues a request, and turns the callback into a
 * success or an error. The list request emits the parsed response. The download request first
 * passes the body to FileUtil for writing to disk and then emits it.
 */
package com.app.ukelrepository

import android.content.Context
import com.app.ukelutil.FileUtil
import com.app.ukelwebservice.ApiClient
import com.app.ukelwebservice.response.OVPNFileResponse
import com.app.ukelwebservice.response.OVPNFilesResponse
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class FileRepositoryImpl : FileRepository {

    /**
     * Get OpenVPN files stored on server.
     *
     * */
    override fun getOVPNFiles(baseUrl: String?): Single<OVPNFilesResponse> {
        // Single.create runs this block once per subscription, so nothing is requested until
        // something subscribes, and each subscriber triggers its own request.
        return Single.create { emitter ->

            val apiService = ApiClient.getApiService(baseUrl)

            apiService?.files?.enqueue(object : Callback<OVPNFilesResponse> {

                override fun onResponse(
                    call: Call<OVPNFilesResponse>?,
                    response: Response<OVPNFilesResponse>?
                ) {
                    // Success is emitted only when the response carries a body; an error status
                    // such as 404 reaches subscribers as an error.
                    response?.body()?.let { emitter.onSuccess(it) }
                        ?: emitter.onError(IOException("HTTP ${response?.code()}"))
                }

                // A failure with no HTTP response ends the Single with that throwable unchanged.
                override fun onFailure(call: Call<OVPNFilesResponse>?, t: Throwable) {
                    emitter.onError(t)
                }
            })
        }
    }

    /**
     * Download file with provided URL.
     *
     * */

    override fun downloadFile(
        baseUrl: String?,
        fileResponse: OVPNFileResponse,
        context: Context
    ): Single<ResponseBody> {
        return Single.create { emitter ->

            val apiService = ApiClient.getApiService(baseUrl)

            // The request targets the downloadUrl carried by the listed file entry.
            apiService?.downloadFile(fileResponse.downloadUrl)?.enqueue(object : Callback<ResponseBody> {

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        emitter.onError(t)
                    }

                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        // Writing comes before onSuccess, so subscribers are notified only after
                        // the write call returns. A response without a body emits an IOException
                        // holding the status code, for example "HTTP 500".
                        response.body()?.let {
                            FileUtil.writeResponseBodyToDisk(it, fileResponse, context)
                            emitter.onSuccess(it)
                    } ?: emitter.onError(IOException("HTTP ${response.code()}"))
                }

            })
        }
    }
}
