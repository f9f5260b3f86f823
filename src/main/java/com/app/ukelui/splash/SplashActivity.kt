/*
 * Shows the splash screen, asks for READ_PHONE_STATE, and once it is granted routes the user to
 * the home screen or the login screen. onCreate binds the layout to a fresh SplashScreenViewModel,
 * subscribes to its toast and loader LiveData, and then checks the permission. If the permission
 * is already held, init runs at once; otherwise the answer arrives in onRequestPermissionsResult,
 * which calls init on a grant or shows an error and finishes on a refusal. init opens home
 * straight away when the stored login status is true, and otherwise opens login after a 500 ms
 * delay.
 */
package com.app.ukelui.splash

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import com.app.ukelcore.BaseActivity
import com.app.ukelui.home.HomeActivity
import com.app.ukelui.login.LoginActivity
import com.app.ukl.R
import com.app.ukl.databinding.ActivitySplashBinding

class SplashActivity : BaseActivity() {

    /**
     * Assigned in onCreate before setUpObservers and checkPermission run, since both of them read
     * it; any earlier access throws.
     */
    private lateinit var viewModel: SplashScreenViewModel
    /**
     * Holds the delayed login navigation, so that onDestroy can drop it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView<ActivitySplashBinding>(
            getActivity(),
            R.layout.activity_splash
        )
        // This must come before checkPermission, because the granted path calls init, which reads
        // viewModel synchronously.
        viewModel = SplashScreenViewModel()
        binding.viewModel = viewModel

        setUpObservers()

        checkPermission()
    }

    private fun setUpObservers() {
        // These observers are bound to the activity's lifecycle, so they only deliver values while
        // it is started.
        viewModel.toastMessage.observe(getActivity(), Observer {
            showToast(it)
        })
        viewModel.showLoader.observe(getActivity(), Observer {
            if (it) {
                showLoader()
            } else {
                hideLoader()
            }
        })
    }


    private fun checkPermission() {
        // When the check fails, the result comes back through onRequestPermissionsResult with the
        // same request code.
        if (ActivityCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                getActivity(),
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                PERMISSION_READ_PHONE_STATE
            )

        } else {
            init()
        }
    }

    private fun init() {
        if (viewModel.isLoggedIn(getContext())) {
            startActivity(HomeActivity.newIntent(getContext(), false))
            // Finishing removes the splash screen from the back stack, so pressing Back on home
            // does not return here.
            finish()
        } else {
            // Posting on the main looper runs the navigation on the UI thread after a 500 ms
            // pause, unless this screen is left first (onDestroy).
            handler.postDelayed(object : Runnable {
                override fun run() {
                    navigateToLogin()
                    finish()
                }
            }, 500L)
        }
    }

    override fun onDestroy() {
        // A null token removes every pending callback, so the delayed navigation and finish never
        // run on a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun navigateToLogin() {
        startActivity(LoginActivity.newIntent(getContext()))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Request codes other than PERMISSION_READ_PHONE_STATE are ignored, so an unmatched result
        // neither navigates nor finishes.
        when (requestCode) {
            PERMISSION_READ_PHONE_STATE -> {
                // An empty grantResults, from a cancelled request, grants nothing.
                var allPermissionGranted = grantResults.isNotEmpty()
                // The loop stops at the first refusal: [GRANTED] leaves true, and [GRANTED,
                // DENIED] turns it false.
                for (permissionResult in grantResults) {
                    if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionGranted = false
                        break
                    }
                }

                if (allPermissionGranted) {
                    init()
                } else {
                    Toast.makeText(this, getString(R.string.error_permission), Toast.LENGTH_LONG)
                        .show()
                    // On a refusal the screen closes without opening home or login.
                    finish()
                }
            }
        }
    }

    companion object {
        /**
         * Identifies this screen's permission request; it only needs to differ from this
         * activity's other request codes.
         */
        const val PERMISSION_READ_PHONE_STATE = 234
    }
}
