package com.app.ukelcore

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.app.ukelutil.FileUtil
import com.app.ukelutil.SharedPrefUtil
import com.app.ukelwebservice.ApiClient
import com.app.ukelwebservice.response.PinExpiryResponse
import com.app.ukl.R
import com.app.ukl.model.Server
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/**
 * What the screens share: the PIN expiry check, logout, the stored servers and the base URL.
 */
open class AppViewModel : BaseViewModel() {

    val showDownloadingLoader = MutableLiveData<Boolean>()
    val logoutSuccess = MutableLiveData<Boolean>()
    private val expiryDate = MutableLiveData<String>()
    private val expired = MutableLiveData<Boolean>()
    private val selectedServer = MutableLiveData<Server>()

    fun getExpiryDate() = expiryDate

    fun isExpired() = expired

    fun getSelectedServer() = selectedServer

    fun getSavedExpiryDate(context: Context) = SharedPrefUtil.getExpiryDate(context)

    /**
     * Checks pin, or the stored PIN when it is null, with the backend. A passing answer stores the
     * PIN, its expiry date and the logged-in flag and posts the date; an expired one posts true to
     * isExpired().
     */
    fun checkPinExpiry(context: Context, pin: String?, callCounter: Int) {
        // A null pin means the stored PIN is checked; the retry below passes pin, not code, so a
        // repeated null check reads the store again.
        val code = pin ?: SharedPrefUtil.getPin(context)
        ApiClient.getApiService(SharedPrefUtil.getSelectedUrl(context))?.checkPinExpiry(code)
            ?.enqueue(object : Callback<PinExpiryResponse> {
                override fun onResponse(call: Call<PinExpiryResponse>, response: Response<PinExpiryResponse>) {
                    // A response without a body, such as a non-2xx status in Retrofit, posts
                    // nothing and is not retried, because onFailure is not called.
                    val answer = response.body() ?: return
                    if (answer.expired) {
                        toastMessage.postValue(context.getString(R.string.error_pin_expired))
                        expired.postValue(true)
                    } else {
                        // Stored before the date is posted, so whatever the date's observer opens
                        // finds the login already saved.
                        SharedPrefUtil.putLogin(context, code, answer.expiryDate)
                        expiryDate.postValue(answer.expiryDate)
                    }
                }

                override fun onFailure(call: Call<PinExpiryResponse>, t: Throwable) {
                    retry(context, callCounter) { checkPinExpiry(context, pin, it) }
                }
            })
    }

    fun logout(context: Context, callCounter: Int) {
        ApiClient.getApiService(SharedPrefUtil.getSelectedUrl(context))
            ?.logout(SharedPrefUtil.getPin(context))
            ?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // Any HTTP answer clears the login, error statuses included; only a transport
                    // failure reaches the retry.
                    SharedPrefUtil.clearLogin(context)
                    logoutSuccess.postValue(true)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    retry(context, callCounter) { logout(context, it) }
                }
            })
    }

    /**
     * The retry rule of HomeViewModel's calls: a failed first call sets up the base URL again and
     * is repeated once, with the counter at 2.
     */
    private fun retry(context: Context, callCounter: Int, call: (Int) -> Unit) {
        // Only a first call (counter 1) is repeated; the repeat runs with 2, so a second failure
        // ends here with nothing posted.
        if (callCounter == 1) {
            // The service is rebuilt from the stored URL before the call is made again.
            setUpBaseUrl(context)
            call(callCounter + 1)
        }
    }

    /**
     * Points ApiClient at the stored URL.
     */
    fun setUpBaseUrl(context: Context) {
        ApiClient.updateBaseUrl(SharedPrefUtil.getSelectedUrl(context))
    }

    /**
     * One server a stored file entry whose file is on disk.
     */
    fun getServerList(context: Context): List<Server> {
        val directory = FileUtil.resourcesDir(context)
        // No stored list, or one without files, gives an empty list; the order of entries is kept.
        return SharedPrefUtil.getFilesResponse(context)?.files.orEmpty()
            .map { File(directory, it.name) to it }
            .filter { it.first.isFile }
            .map { (file, it) ->
                Server(it.country, it.flagUrl, file.path, it.ovpnUserName, it.ovpnUserPassword)
            }
    }

    fun saveConnectedServer(server: Server, context: Context) =
        SharedPrefUtil.putServer(context, CONNECTED_SERVER, server)

    fun getConnectedServer(context: Context) = SharedPrefUtil.getServer(context, CONNECTED_SERVER)

    fun saveLastSelectedServerToSharedPref(context: Context, server: Server) =
        SharedPrefUtil.putServer(context, SELECTED_SERVER, server)

    fun getSavedServer(context: Context) = SharedPrefUtil.getServer(context, SELECTED_SERVER)

    /**
     * Null removes the key, so getSavedServer() then returns null.
     */
    fun clearSelectedServer(context: Context) = SharedPrefUtil.putServer(context, SELECTED_SERVER, null)

    companion object {
        private const val CONNECTED_SERVER = "connected_server"
        private const val SELECTED_SERVER = "selected_server"
    }
}
