/*
 * Shows each Server's country name in an item_server row and reports row taps, with the row's
 * position, to the base adapter's itemClickListener.
 */
package com.app.ukelui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.app.ukelcore.BaseRecyclerViewAdapter
import com.app.ukl.R
import com.app.ukl.model.Server

class ServerSpinnerAdapter : BaseRecyclerViewAdapter<Server>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ServerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false))

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ServerViewHolder) {
            holder.setUpView(getItem(position))
        }
    }

    inner class ServerViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val textView = view.findViewById<AppCompatTextView>(R.id.serverNameTextView)

        init {
            view.setOnClickListener(this)
        }

        /**
         * A null server leaves the text unchanged, so a recycled row keeps the country it showed
         * before.
         */
        fun setUpView(server: Server?) {
            server?.let {
                textView.text = it.country
            }
        }

        override fun onClick(v: View) {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) if a tap arrives while the row
            // is being removed or laid out again, and it is passed on as is.
            itemClickListener?.onItemClick(adapterPosition, v)

        }

    }
}
