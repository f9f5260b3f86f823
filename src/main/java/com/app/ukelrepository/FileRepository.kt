/*
 * Declares how the app fetches the server's OpenVPN file list and downloads one listed file, each
 * returned as a single-result Rx stream.
 */
package com.app.ukelrepository

import android.content.Context
import com.app.ukelwebservice.response.OVPNFileResponse
import com.app.ukelwebservice.response.OVPNFilesResponse
import io.reactivex.Single
import okhttp3.ResponseBody

interface FileRepository {
    fun getOVPNFiles(baseUrl: String?): Single<OVPNFilesResponse>
    fun downloadFile(
        baseUrl: String?,
        fileResponse: OVPNFileResponse,
        context: Context
    ): Single<ResponseBody>
}
