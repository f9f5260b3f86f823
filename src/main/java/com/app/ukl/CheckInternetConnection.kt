package com.app.ukl

import android.content.Context
import android.net.ConnectivityManager

class CheckInternetConnection {

    /**
     * True when the device has a connected network.
     */
    fun netCheck(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A null context, a null manager or no active network all give false.
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
