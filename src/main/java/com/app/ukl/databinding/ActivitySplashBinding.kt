/*
 * Binds the splash layout, which exposes only a view model that can be set.
 */
package com.app.ukl.databinding

import android.view.View
import androidx.databinding.ViewDataBinding
import com.app.ukelui.splash.SplashScreenViewModel

class ActivitySplashBinding(root: View) : ViewDataBinding(root) {
    var viewModel: SplashScreenViewModel? = null
}
