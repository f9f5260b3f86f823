/*
 * Fetches a list of files from the base URL stored in shared preferences and downloads every file
 * it names, saving the version and the response once all downloads finish. checkVersionStatus
 * downloads only when the server's version differs from the stored one, while getOVPNFiles
 * downloads without comparing. Both pass the list to downloadUsingRx, which posts refreshData on
 * success. Each request is retried once after setUpBaseUrl. Progress is shown through showLoader
 * for the version check and showDownloadingLoader for the direct fetch.
 */
package com.app.ukelui.home

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.app.ukelcore.AppViewModel
import com.app.ukelrepository.FileRepository
import com.app.ukelrepository.FileRepositoryImpl
import com.app.ukelutil.FileUtil
import com.app.ukelutil.SharedPrefUtil
import com.app.ukelwebservice.ApiClient
import com.app.ukelwebservice.response.OVPNFileResponse
import com.app.ukelwebservice.response.OVPNFilesResponse
import com.app.ukl.R
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeViewModel : AppViewModel() {

    /**
     * Posted true only after every file in a list has downloaded and the response has been saved.
     */
    val refreshData: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    var fileRepository: FileRepository = FileRepositoryImpl()
    var prevConnectedPosition = -1
    /**
     * callCounter is 1 on the first attempt, and only that attempt retries, so each check sends at
     * most two requests; a second failure changes nothing.
     */
    fun checkVersionStatus(context: Context, callCounter: Int) {
        val baseUrl = SharedPrefUtil.getSelectedUrl(context)
        // If getApiService returns null, call is null and nothing is enqueued, so no callback
        // runs.
        val call = ApiClient.getApiService(baseUrl)?.getFiles()
        showLoader.postValue(false)
        call?.enqueue(object : Callback<OVPNFilesResponse> {
            override fun onFailure(call: Call<OVPNFilesResponse>, t: Throwable) {
                if (callCounter == 1) {
                    setUpBaseUrl(context)
                    // Tried once more with the base URL set up again; a second failure ends it.
                    checkVersionStatus(context, callCounter + 1)
                }
            }

            override fun onResponse(call: Call<OVPNFilesResponse>, response: Response<OVPNFilesResponse>) {
                // A null body, as Retrofit gives for a non-2xx status, ends the check without
                // touching the stored version or the loaders.
                val apiVersion = response.body()
                if (apiVersion != null) {
                    // For example, if both versions are 4, the loader is hidden and nothing is
                    // fetched; if the server says 5, then 5 is stored and every file is downloaded
                    // again.
                    if (apiVersion.version == SharedPrefUtil.getVersion(context)) {
                        showLoader.postValue(false)
                        return
                    }
                    //Api version is different so update the local version
                    SharedPrefUtil.putVersion(context, apiVersion.version)
                    showLoader.postValue(true)
                    proceedToDownload(context, apiVersion)
                }
            }
        })
    }

    private fun proceedToDownload(context: Context, apiVersion: OVPNFilesResponse) {
        // Local files are deleted before the list is checked, so a null or empty list leaves no
        // files at all.
        FileUtil.deleteFiles(context)
        val fileList = apiVersion.files
        if (fileList.isNullOrEmpty()) {
            showLoader.postValue(false)
            return
        }
        downloadUsingRx(fileList, apiVersion, context)
    }

    fun getOVPNFiles(context: Context, callCounter: Int) {
        val baseUrl = SharedPrefUtil.getSelectedUrl(context)
        // The loader here is showDownloadingLoader, which is shown when the stream is subscribed
        // and hidden on an empty list, on the final failure or after the download.
        val disposable = fileRepository.getOVPNFiles(baseUrl)
            .observeOn(Schedulers.io())
            .doOnSubscribe {
                showDownloadingLoader.postValue(true)
            }
            .subscribeOn(Schedulers.io())
            .subscribe({ apiVersion ->
                if (apiVersion != null) {
                    // The version is stored before downloading; downloadUsingRx clears it if any
                    // file fails.
                    SharedPrefUtil.putVersion(context, apiVersion.version)
                    val fileList = apiVersion.files
                    if (fileList.isNullOrEmpty()) {
                        showDownloadingLoader.postValue(false)
                        return@subscribe
                    }
                    downloadUsingRx(fileList, apiVersion, context)
                }
            }, {
                if (callCounter == 1) {
                    setUpBaseUrl(context)
                    // Same retry rule as in checkVersionStatus: once more, with the base URL set up
                    // again.
                    getOVPNFiles(context, callCounter + 1)
                } else {
                    showDownloadingLoader.postValue(false)
                    toastMessage.postValue(context.getString(R.string.error_file_downloading))
                }
            })
        addDisposable(disposable)

    }

    private fun downloadUsingRx(fileList: List<OVPNFileResponse>, body: OVPNFilesResponse, context: Context) {
        val baseUrl = SharedPrefUtil.getSelectedUrl(context)
        // flatMapSingle starts every file's download on IO at once, so they can finish in any
        // order; toList waits for all of them, and a single failed download fails the whole batch.
        val disposable = Observable.fromIterable(fileList)
            .flatMapSingle {
                fileRepository.downloadFile(baseUrl, it, context).subscribeOn(Schedulers.io())
            }
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .toList()
            .subscribe({
                SharedPrefUtil.putVersion(context, body.version)
                SharedPrefUtil.putFilesResponse(context, body)
                showLoader.postValue(false)
                showDownloadingLoader.postValue(false)
                refreshData.postValue(true)
            }, {
                // On failure both loaders go, and the version stored earlier is cleared so that the
                // next check downloads again.
                SharedPrefUtil.putVersion(context, null)
                showLoader.postValue(false)
                showDownloadingLoader.postValue(false)
                toastMessage.postValue(context.getString(R.string.error_file_downloading))
            })
        addDisposable(disposable)
    }
}
