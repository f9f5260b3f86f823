/*
 * Binds the login layout to an AppViewModel and shows its toasts. A trimmed, non-empty PIN goes to
 * checkPinExpiry with counter 1, so a failed call is tried once more. A posted expiry date opens
 * HomeActivity and closes this screen.
 */
package com.app.ukelui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.app.ukelcore.AppViewModel
import com.app.ukelcore.BaseActivity
import com.app.ukelui.home.HomeActivity
import com.app.ukl.R
import com.app.ukl.databinding.ActivityLoginBinding

/**
 * Takes a PIN and checks its expiry with the backend; only a passing check logs the user in.
 */
class LoginActivity : BaseActivity() {

    private lateinit var viewModel: AppViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView<ActivityLoginBinding>(
            getActivity(),
            R.layout.activity_login
        )
        // Scoped to this activity, so the model and its LiveData outlive a rotation.
        viewModel = ViewModelProviders.of(getActivity()).get(AppViewModel::class.java)
        binding.viewModel = viewModel

        // An expired PIN reaches the user only through this toast; no observer of isExpired is set
        // here.
        viewModel.toastMessage.observe(getActivity(), Observer {
            showToast(it)
        })
        // The date is posted only after a passing check has stored the login.
        viewModel.getExpiryDate().observe(getActivity(), Observer {
            startActivity(HomeActivity.newIntent(getContext(), true))
            // finish takes login off the back stack, so going back from home does not return here.
            finish()
        })

        binding.loginButton.setOnClickListener {
            // Trimming comes first, so a PIN made only of spaces counts as empty and sends no
            // call.
            val pin = binding.pinEditText.text.toString().trim()
            if (pin.isEmpty()) {
                binding.pinEditText.error = getString(R.string.error_empty_pin)
            } else {
                // Counter 1 is the only value at which AppViewModel.retry repeats a failed call.
                viewModel.checkPinExpiry(getContext(), pin, 1)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, LoginActivity::class.java)
    }
}
