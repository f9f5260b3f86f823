/*
 * Runs the home screen of a VPN client. It shows a server list loaded from the view model, the
 * subscription expiry date, and live session time and traffic for the OpenVPN connection. Tapping
 * an unconnected server marks its row and posts it to the shared selected-server LiveData. That
 * observer calls newServer, which saves the choice and runs prepareVpn; once VPN permission is
 * granted, startVpn reads the server's .ovpn file. Progress arrives as local "connectionState"
 * broadcasts and goes through setStatus, while viewModel.prevConnectedPosition holds the marked
 * row index, with -1 meaning none.
 */
package com.app.ukelui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.ukelcore.BaseCommunicator
import com.app.ukelcore.OnItemClickListener
import com.app.ukelui.dialog.InformationDialog
import com.app.ukelui.home.adapter.ServerAdapter
import com.app.ukelui.login.LoginActivity
import com.app.ukl.CheckInternetConnection
import com.app.ukl.R
import com.app.ukl.databinding.FragmentHomeBinding
import com.app.ukl.model.Server

import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import de.blinkt.openvpn.core.VpnStatus

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

class HomeFragment : Fragment() {
    /**
     * Copied from the fragment arguments in onCreate, and stays false when no arguments were
     * passed.
     */
    private var isFromLogin: Boolean = false
    private var serverAdapter: ServerAdapter? = null

    /**
     * Set true by startVpn and by a CONNECTED state, and false by stopVpn and by a DISCONNECTED
     * state. prepareVpn, newServer and checkForPreviousConnection branch on it.
     */
    var vpnStart = false

    /*
   * variables
   * */
    private var connection: CheckInternetConnection? = null
    /**
     * Read with !! in startVpn, so newServer or a CONNECTED state must set it before a start.
     * restoreInitialState sets it back to null.
     */
    private var server: Server? = null

    /*
    * Use For Communication between two different classes
    * */

    private var communicator: BaseCommunicator? = null
    /**
     * Assigned in onCreateView, so any use before the view is created throws.
     */
    lateinit var binding: FragmentHomeBinding
    /**
     * Scoped to the activity, so the selected server and prevConnectedPosition outlive this
     * fragment's view.
     */
    lateinit var viewModel: HomeViewModel

    companion object {
        private const val ARG_IS_FROM_LOGIN = "is_from_login"
        var TAG: String = HomeFragment::class.java.simpleName

        /**
         * Puts the flag into the arguments Bundle so it is still there when the framework
         * recreates the fragment, and onCreate reads it back.
         */
        @JvmStatic
        fun newInstance(isFromLogin: Boolean): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            args.putBoolean(ARG_IS_FROM_LOGIN, isFromLogin)
            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

            isFromLogin = it.getBoolean(ARG_IS_FROM_LOGIN)

        }
    }

    /**
     * Listens for the local "connectionState" action. State and counters are handled in separate
     * try blocks, so a failure in setStatus still lets the counters refresh. A missing extra is
     * shown as "--".
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                setStatus(intent.getStringExtra("state"))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val duration = intent.getStringExtra("duration")
                val byteIn = intent.getStringExtra("byteIn")
                val byteOut = intent.getStringExtra("byteOut")
                updateConnectionStatus(
                    duration ?: "--",
                    byteIn ?: "--",
                    byteOut ?: "--"
                )

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_home, container, false)

        // Uses the activity as the owner, so every fragment of the same activity gets the same
        // HomeViewModel instance.
        viewModel = ViewModelProviders.of(requireActivity()).get(HomeViewModel::class.java)
        binding.viewModel = viewModel
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observers are attached before checkPinExpiry runs, so the expiry and expired results
        // it produces reach this view.
        setUpObserver()
        // A stored date is shown directly. When there is none, a PIN check is started, and its
        // result arrives through the expiry-date observer.
        val savedExpiryDate = viewModel.getSavedExpiryDate(requireContext())
        if (savedExpiryDate == null) {
            viewModel.checkPinExpiry(requireContext(), null, 1)
        } else {
            binding.expiryDateTextView.text = savedExpiryDate
        }
        updateConnectionStatus("--", "--", "--")
        setConnectionStateString(requireContext().getString(R.string.not_connected_to_any_server))
        initializeRecyclerView()
        initialization()
        // Applies the service's current status through setStatus, which may set vpnStart. This has
        // to happen before checkForPreviousConnection, which reads that flag.
        isServiceRunning()
        VpnStatus.initLogCache(requireActivity().cacheDir)
        checkForPreviousConnection()

    }

    /**
     * When a session is already running, finds the first row whose ovpn path equals the saved
     * server's path. It records that index as prevConnectedPosition and toggles the row's flag so
     * the list shows it as connected. With no match, nothing changes.
     */
    private fun checkForPreviousConnection() {
        if (vpnStart) {
            val server: Server? = viewModel.getSavedServer(requireContext())
            if (server != null) {
                serverAdapter?.getItems()?.let {

                    var position = 0
                    for (item in it) {
                        if (item.ovpn == server.ovpn) {
                            viewModel.prevConnectedPosition = position
                            item.isConnected = !item.isConnected
                            serverAdapter?.notifyDataSetChanged()
                            break
                        }
                        position++
                    }
                }
            }
        }

    }


    private fun showDialog() {
        InformationDialog.getInstance()?.show(childFragmentManager, InformationDialog.TAG)
    }

    private fun setConnectionStateString(str: String) {
        val view: AppCompatTextView = requireView().findViewById(R.id.connectionState)
        view.text = str
    }

    /**
     * Every observer is bound to viewLifecycleOwner, so each one stops when the view is destroyed
     * and is attached again with the next view.
     */
    private fun setUpObserver() {
        viewModel.getExpiryDate().observe(viewLifecycleOwner, Observer<String> { expiryDate ->
            Log.d("Expiry", expiryDate)
            binding.expiryDateTextView.text = expiryDate
        })
        viewModel.getToastMessage().observe(viewLifecycleOwner, Observer<String> { message ->
            communicator?.showToast(message)
        })
        viewModel.refreshData.observe(viewLifecycleOwner, Observer<Boolean> {
            loadAdapterData()
        })
        // On expiry, opens the login screen, finishes the host activity and stops any running
        // session.
        viewModel.isExpired().observe(viewLifecycleOwner, Observer<Boolean> { isExpired ->
            if (isExpired) {
                context?.let { _context ->
                    _context.startActivity(LoginActivity.newIntent(context = _context))
                    activity?.finish()
                    stopVpn()

                }
            }
        })
        // Each posted server goes to newServer, which stops a running session and starts one for
        // the new server.
        viewModel.getSelectedServer().observe(viewLifecycleOwner, Observer<Server> {
            newServer(it)
        })
        viewModel.getShowLoader().observe(viewLifecycleOwner, Observer<Boolean> {
            if (it) {
                communicator?.showLoader()
            } else {
                communicator?.hideLoader()
            }

        })
    }

    /**
     * The receiver registered here is unregistered in onDestroyView, so each registration has a
     * matching removal.
     */
    private fun initialization() {
        connection = CheckInternetConnection()
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            broadcastReceiver,
            IntentFilter("connectionState")
        )
        //Handle disconnect button click
        binding.disconnectButton.setOnClickListener {
            // Acts only when a row is marked. It clears that row's flag, resets the index to -1,
            // stops the VPN and redraws the list.
            val prevPosition = viewModel.prevConnectedPosition
            if (prevPosition != -1) {
                serverAdapter?.getItem(prevPosition)?.isConnected = false
                viewModel.prevConnectedPosition = -1
                //Stop Vpn
                stopVpn()
                serverAdapter?.notifyDataSetChanged()

            }
        }

    }

    /**
     * Builds the adapter and click handling, then binds them to the RecyclerView. It uses
     * requireView, so it can only run after onCreateView has returned a view.
     */
    private fun initializeRecyclerView() {
        serverAdapter = ServerAdapter()
        serverAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(position: Int, view: View?) {
                // Example: row 2 is connected and row 5 is tapped. Row 2's flag is cleared, the
                // index becomes 5, any session is stopped, and row 5 is flagged. Tapping an
                // already connected row instead only stops the VPN and clears that row's flag.
                val prevPosition = viewModel.prevConnectedPosition
                if (prevPosition != -1) {
                    if (prevPosition != position) {
                        serverAdapter?.let {
                            it.getItem(prevPosition)?.isConnected = false
                        }
                    }
                }
                viewModel.prevConnectedPosition = position
                val clickItem = serverAdapter?.getItem(position)
                if (clickItem != null) {
                    if (clickItem.isConnected) {
                        //need to disconnect
                        stopVpn()
                        clickItem.isConnected = false
                    } else {
                        //need to connect
                        context?.let {
                            stopVpn()
                            clickItem.isConnected =
                                !clickItem.isConnected
                            // The zero-delay post on the main looper defers the selection and the
                            // PIN check until the current click handling has finished.
                            Handler(Looper.getMainLooper()).postDelayed({
                                viewModel.getSelectedServer().postValue(clickItem)
                                viewModel.checkPinExpiry(requireContext(), null, 1)
                            }, 0)
                        }
                    }
                } else {
                    throw NullPointerException()
                }
                serverAdapter?.notifyDataSetChanged()
            }
        })

        val layoutManager = LinearLayoutManager(context)
        val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = serverAdapter
        loadAdapterData()
    }

    /**
     * Replaces the whole adapter content. The refreshData observer calls this again whenever the
     * view model signals new data.
     */
    private fun loadAdapterData() {
        val items = viewModel.getServerList(requireContext())
        serverAdapter?.clear()
        serverAdapter?.addItems(items)
    }

    /**
     * Start the VPN, or stop it if it is already running
     */
    private fun prepareVpn() {
        // VpnService.prepare returns null when VPN permission is already held. Otherwise it
        // returns a consent intent, whose result comes back in onActivityResult. When vpnStart is
        // already true, this method stops the session instead and shows a toast if stopping
        // succeeded.
        if (!vpnStart) {
            if (getInternetStatus()) {
                // Checking permission for VPN.
                val intent: Intent? = VpnService.prepare(context)
                if (intent != null) {
                    startActivityForResult(intent, 1)
                } else startVpn() //have already permission
                // Update connection status
                status("connecting")
            } else {
                // No internet connection available
                showToast("You have no internet connection !!")
            }
        } else if (stopVpn()) {
            // VPN is stopped, show a Toast message.
            showToast(requireContext().getString(R.string.disconnect_successfully))
        }
    }

    /**
     * Stopping first clears vpnStart, so the prepareVpn call that follows takes its start branch.
     * The server is then stored twice through the view model: once as the connected server and
     * once as the last selection.
     */
    private fun newServer(server: Server) {
        this.server = server
        if (vpnStart) {
            stopVpn()
        }
        prepareVpn()
        context?.let {
            viewModel.saveConnectedServer(server, it)
            viewModel.saveLastSelectedServerToSharedPref(it, server)
        }
    }

    /**
     * Stop vpn
     */
    fun stopVpn(): Boolean {
        // Resets the counters and stops the OpenVPN thread. It returns false only if one of these
        // steps throws, and in that case vpnStart is left unchanged.
        try {
            updateConnectionStatus("--", "--", "--")
            OpenVPNThread.stop()
            status("connect")
            vpnStart = false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }


    /**
     * Check whether an internet connection is available
     */
    private fun getInternetStatus(): Boolean {
        // connection is created in initialization, so this must not run before that method has
        // been called.
        return connection!!.netCheck(context)
    }

    private fun isServiceRunning() {
        setStatus(OpenVPNService.getStatus())
    }

    /**
     * Start the VPN
     */
    private fun startVpn() {
        // Reads the file at the server's ovpn path line by line into one config string. It then
        // hands that string to OpenVpnApi together with the server's country and its ovpn
        // credentials. If an IOException or RemoteException is thrown, vpnStart stays false and
        // "Preparing" is not shown.
        try {
            // .ovpn file
            val conf = server!!.ovpn

            val isr = InputStreamReader(FileInputStream(conf))

            val br = BufferedReader(isr)
            var config = ""
            var line: String?

            while (true) {
                line = br.readLine()
                if (line == null) break
                // trimIndent removes the raw string's own indentation, so the template's leading
                // spaces are not added to the config.
                config += """
                $line
                
                """.trimIndent()
            }
            br.readLine()
            br.close()
            server?.let {
                OpenVpnApi.startVpn(
                    context, config, it.country, it.ovpnUserName,
                    it.ovpnUserPassword
                )
            }
            // Update state text
            setStateString("Preparing")
            vpnStart = true
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Status change with corresponding vpn connection status
     *
     * @param connectionState
     */
    fun setStatus(connectionState: String?) {
        // Maps OpenVPN state names to on-screen text. A null or unlisted state changes nothing.
        // CONNECTED reloads the saved connected server into server and swaps the list for the
        // connected panel. DISCONNECTED clears the selection, resets the service status and shows
        // the list again.
        when (connectionState) {
            "CONNECTED" -> {
                vpnStart = true
                context?.let {
                    viewModel.getConnectedServer(it)?.let { server ->
                        this.server = server
                    }
                }

                status("connected")
                setStateString("Connected")
                controlVisibility(View.GONE, View.VISIBLE)
            }
            "RECONNECTING" -> {
                status("connecting")
                setStateString("Reconnecting")
            }
            "NONETWORK" -> {
                setStateString("No Network")
            }
            "GET_CONFIG" -> {
                setStateString("Configuring")
            }
            "AUTH" -> {
                setStateString("Authenticating")
            }
            "WAIT" -> {
                setStateString("Waiting")
            }
            "TCP_CONNECT" -> {
                setStateString("Connecting")
            }
            "DISCONNECTED" -> {
                context?.let {
                    viewModel.clearSelectedServer(it)
                }
                status("connect")
                vpnStart = false
                OpenVPNService.setDefaultStatus()
                setConnectionStateString(requireContext().getString(R.string.not_connected_to_any_server))
                controlVisibility(View.VISIBLE, View.GONE)


            }
        }
    }

    /**
     * Writes the same connectionState view that setConnectionStateString reaches through
     * findViewById.
     */
    private fun setStateString(state: String) {
        binding.connectionState.text = state
    }

    /**
     * The two visibilities are always passed as opposite values.
     */
    private fun controlVisibility(serverListVisibility: Int, connectedStateVisibility: Int) {
        binding.recyclerView.visibility = serverListVisibility
        binding.connectedStateContainer.visibility = connectedStateVisibility
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so any OK result starts the VPN, using the server set
        // earlier by newServer.
        if (resultCode == AppCompatActivity.RESULT_OK) startVpn()
        else {
            showToast("Permission Deny !! ")
        }
    }

    private fun status(status: String) {
        if (status == "connect") {

        } else if (status == "connecting") {

        } else if (status == "connected") {


        } else if (status == "tryDifferentServer") {

        } else if (status == "loading") {

        } else if (status == "invalidDevice") {

        } else if (status == "authenticationCheck") {

        }
    }

    /**
     * Called by the broadcast receiver, by stopVpn and by onViewCreated. The strings are displayed
     * exactly as given.
     */
    fun updateConnectionStatus(
        duration: String,
        byteIn: String,
        byteOut: String
    ) {
        binding.sessionTimeTextView.text = duration
        binding.downloadSpeedTextView.text = byteIn
        binding.uploadSpeedTextView.text = byteOut
    }
    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Stops the session, asks the view model to load the ovpn files, unmarks the connected row and
     * forgets the current server.
     */
    fun restoreInitialState() {
        stopVpn()
        viewModel.getOVPNFiles(requireContext(), 1)
        toggleRecyclerViewItemState()
        server = null
    }

    /**
     * Only clears a marked row, never sets one. Only the affected row is redrawn, through
     * notifyItemChanged.
     */
    private fun toggleRecyclerViewItemState() {
        val position = viewModel.prevConnectedPosition
        if (position != -1) {
            viewModel.prevConnectedPosition = -1
            serverAdapter?.getItem(position)?.let {
                it.isConnected = false
            }
            serverAdapter?.notifyItemChanged(position)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement BaseCommunicator leaves communicator null. The toast and
        // loader calls then do nothing, because they use ?.
        if (context is BaseCommunicator) communicator = context
    }

    override fun onDestroyView() {
        // Registered in initialization(), which runs once for each view.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        super.onDestroyView()
    }


}
