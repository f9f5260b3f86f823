/*
 * Backs the URL picker list with two parallel lists: display names in the base class's list and
 * base URLs in urls, aligned by index. addItems appends to both and sets the highlighted position,
 * clear empties both, and getUrl maps a row position back to its URL. Each holder colors its row
 * green when the position matches previousSelectionIndex and uses the setting background
 * otherwise. Row taps pass the holder's adapter position to the listener held by the base class.
 */
package com.app.ukelui.urlpickerdialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.ukelcore.BaseRecyclerViewAdapter
import com.app.ukl.R
import java.util.ArrayList

class UrlsAdapter : BaseRecyclerViewAdapter<String>() {

    /**
     * A value of -1 highlights no row, because positions start at 0.
     */
    private var previousSelectionIndex: Int = -1
    private val urls = ArrayList<String>()

    fun addItems(
        items: ArrayList<String>,
        urls: ArrayList<String>,
        prevSelectedIndex: Int
    ) {
        // The lists are appended rather than replaced, so a second call repeats the rows unless
        // clear runs first.
        list.addAll(items)
        this.urls.addAll(urls)
        previousSelectionIndex = prevSelectedIndex
        reload()
    }

    override fun clear() {
        list.clear()
        urls.clear()
        reload()
    }

    fun getUrl(position: Int): String? {
        // A negative position, such as NO_POSITION from a detached holder, has no URL either.
        if (position >= 0 && position < urls.size) {
            return urls[position]
        }
        return null
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_url, parent, false)
        return UrlsViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? UrlsViewHolder)?.run {
            // The bound position is passed through so that setUpView can compare it with the
            // highlighted index.
            setUpView(getItem(position), position)
        }
    }

    inner class UrlsViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        private val textView: AppCompatTextView = view.findViewById(R.id.urlNameTextView)
        private val containerLayout: LinearLayout = view.findViewById(R.id.containerLayout)

        init {
            view.setOnClickListener(this)
        }

        fun setUpView(urlName: String?, position: Int) {
            // Both branches set a color because holders are recycled; otherwise a reused row could
            // keep the green highlight of an earlier position.
            if (position != previousSelectionIndex) {
                containerLayout.setBackgroundColor(
                    ContextCompat.getColor(textView.context, R.color.setting_Bg)
                )
            } else {
                containerLayout.setBackgroundColor(
                    ContextCompat.getColor(textView.context, R.color.green)
                )
            }

            if (urlName != null) {
                textView.text = urlName
            }
        }

        override fun onClick(v: View) {
            itemClickListener?.run {
                // adapterPosition is the holder's current position rather than the one it was
                // bound at, so it stays correct if items shift after binding.
                onItemClick(adapterPosition, v)
            }
        }
    }
}
