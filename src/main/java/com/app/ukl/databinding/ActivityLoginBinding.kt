/*
 * Holds the login screen's PIN field and login button, found by id in the root view. LoginActivity
 * sets viewModel and reads both views.
 */
package com.app.ukl.databinding

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.databinding.ViewDataBinding
import com.app.ukelcore.AppViewModel
import com.app.ukl.R

class ActivityLoginBinding(root: View) : ViewDataBinding(root) {
    val pinEditText: AppCompatEditText = root.findViewById(R.id.pinEditText)
    val loginButton: AppCompatButton = root.findViewById(R.id.loginButton)
    var viewModel: AppViewModel? = null
}
