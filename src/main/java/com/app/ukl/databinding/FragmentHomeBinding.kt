/*
 * Holds the home fragment's views, each found by id when the binding is built. These are the
 * expiry date, the connection state, the server list, and a connected panel with session time,
 * speeds and a disconnect button.
 */
package com.app.ukl.databinding

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.app.ukelui.home.HomeViewModel
import com.app.ukl.R

class FragmentHomeBinding(root: View) : ViewDataBinding(root) {
    val expiryDateTextView: AppCompatTextView = root.findViewById(R.id.expiryDateTextView)
    val connectionState: AppCompatTextView = root.findViewById(R.id.connectionState)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    /**
     * ConnectTest expects this panel to show and the list to hide while connected, and the reverse
     * when idle.
     */
    val connectedStateContainer: LinearLayout = root.findViewById(R.id.connectedStateContainer)
    /**
     * These three read '--' when no state broadcast has filled them.
     */
    val sessionTimeTextView: AppCompatTextView = root.findViewById(R.id.sessionTimeTextView)
    val downloadSpeedTextView: AppCompatTextView = root.findViewById(R.id.downloadSpeedTextView)
    val uploadSpeedTextView: AppCompatTextView = root.findViewById(R.id.uploadSpeedTextView)
    val disconnectButton: AppCompatButton = root.findViewById(R.id.disconnectButton)
    var viewModel: HomeViewModel? = null
}
