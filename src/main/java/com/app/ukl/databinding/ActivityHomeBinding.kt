/*
 * Holds the home screen's toolbar and its logout, refresh and settings buttons, each found by id
 * when the binding is built. A missing id fails at construction because the properties are
 * non-null. viewModel stays null until the screen sets it.
 */
package com.app.ukl.databinding

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.databinding.ViewDataBinding
import com.app.ukelui.home.HomeViewModel
import com.app.ukl.R

class ActivityHomeBinding(root: View) : ViewDataBinding(root) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val logOutImageView: AppCompatButton = root.findViewById(R.id.logOutImageView)
    val refreshButton: AppCompatButton = root.findViewById(R.id.refreshButton)
    val settingsImageView: AppCompatButton = root.findViewById(R.id.settingsImageView)
    var viewModel: HomeViewModel? = null
}
