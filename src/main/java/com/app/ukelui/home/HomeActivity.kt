/*
 * Hosts the home screen, binding a HomeViewModel whose toast, loader and logout LiveData drive UI
 * actions, and places a HomeFragment in the container. Toolbar buttons open a URL picker, reset
 * the fragment, or confirm logout. A URL chosen in the picker arrives as an RxBus event that also
 * resets the fragment. On creation it either checks the version of cached VPN files or fetches
 * them from the server, and does neither while a tunnel is connected.
 */
package com.app.ukelui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.app.ukelcore.BaseActivity
import com.app.ukelevents.UrlSelectedEvent
import com.app.ukelui.login.LoginActivity
import com.app.ukelui.urlpickerdialog.UrlPickerDialog
import com.app.ukl.R
import com.app.ukl.databinding.ActivityHomeBinding
import com.michaelflisar.rxbus2.RxBusBuilder
import com.michaelflisar.rxbus2.rx.RxDisposableManager
import de.blinkt.openvpn.core.OpenVPNService
import io.reactivex.functions.Consumer
import java.io.File

class HomeActivity : BaseActivity() {

    private var homeFragment: HomeFragment? = null

    private lateinit var viewModel: HomeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mBinding: ActivityHomeBinding =
            DataBindingUtil.setContentView(activity, R.layout.activity_home)

        //attach ViewModel to binding
        viewModel = ViewModelProviders.of(activity).get(HomeViewModel::class.java)
        mBinding.viewModel = viewModel
        setUpObservers()

        // This defaults to false when the activity is started without the extra, and it is handed
        // on to the fragment below.
        val isFromLogin = intent.getBooleanExtra(EXTRA_IS_FROM_LOGIN, false)

        //init toolbar
        initToolBar(mBinding.toolbar, getString(R.string.app_name))
        mBinding.logOutImageView.setOnClickListener {
            showLogoutAlert()
        }
        mBinding.refreshButton.setOnClickListener {
            homeFragment?.restoreInitialState()
        }

        viewModel.showDownloadingLoader.observe(activity, Observer {
            if (it) showDownloadingLoader() else hideDownloadingLoader()
        })

        /**
         * Show dialog for url to be picked.
         * */
        mBinding.settingsImageView.setOnClickListener {
            val dialogFragment = UrlPickerDialog.getInstance()
            dialogFragment?.isCancelable = true
            dialogFragment?.show(
                supportFragmentManager,
                UrlPickerDialog.TAG
            )
        }

        /**
         * Initialize rx event for url selected.
         * */
        RxDisposableManager.addDisposable(
            this,
            RxBusBuilder.create(UrlSelectedEvent::class.java)
                .subscribe(
                    Consumer {
                        // This is the same reset as the refresh button, so choosing a URL makes
                        // the fragment start over.
                        homeFragment?.restoreInitialState()
                    })
        )

        /**
         * Initialize first fragment.
         * */
        homeFragment = HomeFragment.newInstance(isFromLogin = isFromLogin)
        // homeFragment was assigned on the previous line, so the !! holds here. Using replace
        // means whatever already sits in the container is swapped out rather than stacked.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, homeFragment!!, HomeFragment.TAG)
            .commit()

        /**
         * If vpn resources directory exists and we are not connected with vpn, we will check its
         * version status.
         * Else if directory doesn't exists we will fetch the ovpn files from server.
         * */
        if (isDirectoryExists() && !isConnectedWithVPN())
            // The two checks are separate ifs rather than if/else. While the VPN is connected
            // neither runs, so cached files are neither checked nor refetched during an active
            // tunnel.
            viewModel.checkVersionStatus(this, 1)
        if (!isDirectoryExists() && !isConnectedWithVPN())
            viewModel.getOVPNFiles(this, 1)
    }

    /**
     * Method to verify directory that stores ovpn files.
     * */
    private fun isDirectoryExists(): Boolean {
        // Only a directory named resources under the app cache directory counts; a plain file with
        // that name is treated as absent.
        return File(cacheDir.toString() + File.separator + "resources").isDirectory
    }

    /**
     * True while the VPN service reports a connected tunnel.
     * */
    private fun isConnectedWithVPN(): Boolean {
        // This compares the service's status text with the literal CONNECTED, so every other
        // status counts as not connected.
        return OpenVPNService.getStatus() == "CONNECTED"
    }

    /**
     * Method to initialise tool bar.
     * */
    private fun initToolBar(toolbar: Toolbar, toolBarTitle: String) {
        setSupportActionBar(toolbar)
        supportActionBar?.title = toolBarTitle
    }

    /**
     * Show alert to logout from application.
     * */
    private fun showLogoutAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.alert)
        builder.setMessage(R.string.logout_message)
        builder.setIcon(R.drawable.ic_warning)
        // The VPN is stopped before logout is requested. The screen only leaves once logoutSuccess
        // later turns true and navigateToLogin runs.
        builder.setPositiveButton("Yes") { dialog, which ->
            homeFragment?.stopVpn()
            viewModel.logout(context, 1)
        }
        builder.setNegativeButton("No") { dialog, which ->
        }
        val alertDialog: AlertDialog = builder.create()
        // The dialog is non-cancelable, so it closes only through Yes or No.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Observers use the activity as lifecycle owner, so LiveData stops delivering to them once it
     * is destroyed.
     */
    private fun setUpObservers() {
        viewModel.toastMessage.observe(activity, Observer {
            showToast(it)
        })
        viewModel.showLoader.observe(activity, Observer {
            if (it) showLoader() else hideLoader()
        })
        viewModel.logoutSuccess.observe(activity, Observer {
            if (it) navigateToLogin()
        })
        viewModel.showDownloadingLoader.observe(activity, Observer {
            if (it) showDownloadingLoader() else hideDownloadingLoader()
        })
    }

    /**
     * finish() takes Home off the back stack, so pressing Back on the login screen does not return
     * here.
     */
    private fun navigateToLogin() {
        startActivity(LoginActivity.newIntent(context))
        finish()
    }


    override fun onDestroy() {
        super.onDestroy()
        // This disposes the UrlSelectedEvent subscription registered with this activity as key, so
        // the bus no longer calls into a destroyed screen.
        RxDisposableManager.unsubscribe(this)
    }

    companion object {

        private const val EXTRA_IS_FROM_LOGIN = "is_from_login"

        @JvmStatic
        fun newIntent(context: Context, isFromLogin: Boolean): Intent {
            val intent = Intent(context, HomeActivity::class.java)
            intent.putExtra(EXTRA_IS_FROM_LOGIN, isFromLogin)
            return intent
        }
    }
}
