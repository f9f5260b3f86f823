/*
 * Reports whether the user is logged in by reading the stored status through SharedPrefUtil.
 */
package com.app.ukelui.splash

import android.content.Context
import com.app.ukelcore.BaseViewModel
import com.app.ukelutil.SharedPrefUtil

class SplashScreenViewModel : BaseViewModel() {
    fun isLoggedIn(context: Context): Boolean {
        return SharedPrefUtil.getLoggedInStatus(context)
    }
}
