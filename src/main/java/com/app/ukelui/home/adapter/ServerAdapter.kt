/*
 * Binds Server items to item_server rows that show the country, a flag loaded with Glide and a
 * connect button whose image and row background depend on isConnected. Each holder finds its views
 * once when it is created and registers itself as the click listener for the whole row. A tap
 * passes the row position to the base adapter's itemClickListener.
 */
package com.app.ukelui.home.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.app.ukelcore.BaseRecyclerViewAdapter
import com.app.ukl.R
import com.app.ukl.model.Server
import com.bumptech.glide.Glide

class ServerAdapter : BaseRecyclerViewAdapter<Server>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ServerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false))

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ServerViewHolder) {
            holder.setUpView(getItem(position))
        }
    }

    inner class ServerViewHolder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        private val itemContainerLayout = view.findViewById<ConstraintLayout>(R.id.itemContainerLayout)
        private val textView = view.findViewById<AppCompatTextView>(R.id.serverNameTextView)
        private val connectButton = view.findViewById<AppCompatImageButton>(R.id.connectButton)
        private val flagImage = view.findViewById<AppCompatImageView>(R.id.flagImage)

        init {
            view.setOnClickListener(this)
        }

        fun setUpView(server: Server?) {
            server?.let {

                // Each branch sets both the button image and the background, so a recycled row
                // never keeps the look of the other state. A connected server gets
                // button_disconnected and connect_bg, and any other server gets button_connected
                // and disconnect_bg.
                if (it.isConnected) {
                    connectButton.setImageResource(R.drawable.button_disconnected)
                    itemContainerLayout.setBackgroundResource(R.drawable.connect_bg)
                } else {
                    connectButton.setImageResource(R.drawable.button_connected)
                    itemContainerLayout.setBackgroundResource(R.drawable.disconnect_bg)
                }

                textView.text = it.country

                // load the flag image
                Glide.with(flagImage.context)
                    .load(server.flagUrl)
                    .centerCrop()
                    .placeholder(R.drawable.ic_web)
                    .into(flagImage)

            }
        }

        override fun onClick(v: View) {
            itemClickListener?.onItemClick(adapterPosition, v)
        }

    }
}
