/*
 * Shows a full-width dialog that lists the API base URLs taken from BuildConfig.API_URLS and
 * highlights the stored selection. onViewCreated builds the adapter, attaches it to the list and
 * then fills it, in that order. Tapping a row shows a confirmation, points ApiClient at that URL,
 * saves both its index and the URL in SharedPrefUtil, posts a UrlSelectedEvent on RxBus and
 * dismisses the dialog. Tapping outside closes the dialog without any of these steps.
 */
package com.app.ukelui.urlpickerdialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.app.ukelcore.OnItemClickListener
import com.app.ukelevents.UrlSelectedEvent
import com.app.ukelutil.SharedPrefUtil
import com.app.ukelwebservice.ApiClient
import com.app.ukl.BuildConfig
import com.app.ukl.R
import com.app.ukl.databinding.DialogUrlPickerBinding
import com.michaelflisar.rxbus2.RxBus
import kotlinx.android.synthetic.main.dialog_url_picker.view.*
import java.util.ArrayList
import kotlin.jvm.JvmStatic

class UrlPickerDialog : DialogFragment() {

    /**
     * Stays null until initAdapter runs, which is why loadData checks it.
     */
    private var urlAdapter: UrlsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drops the dialog title bar; the theme value 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment adds the returned root itself.
        val binding: DialogUrlPickerBinding =
            DataBindingUtil.inflate(inflater, R.layout.dialog_url_picker, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter has to exist before initRecyclerView hands it to the list and before
        // loadData fills it.
        initAdapter()
        initRecyclerView()
        loadData()
    }

    private fun initAdapter() {
        val adapter = UrlsAdapter()
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(pos: Int, v: View) {
                // getUrl returns null for a position outside the URL list, and the tap is then
                // ignored.
                val item = adapter.getUrl(pos)
                if (item != null) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.url_selection_successful),
                        Toast.LENGTH_SHORT
                    ).show()
                    // The saved index is what loadData passes back as the highlight the next time
                    // the dialog opens, so the same row shows green.
                    ApiClient.updateBaseUrl(item)
                    SharedPrefUtil.putSelectedUrlIndex(requireContext(), pos)
                    SharedPrefUtil.putSelectedUrl(requireContext(), item)
                    RxBus.get().send(UrlSelectedEvent(item))
                    dismiss()
                }
            }
        })
        urlAdapter = adapter
    }

    private fun initRecyclerView() {
        val layoutManager = LinearLayoutManager(requireContext())
        // Runs from onViewCreated, after the root view returned by onCreateView exists;
        // recyclerView is looked up on that root.
        view!!.recyclerView.layoutManager = layoutManager
        view!!.recyclerView.adapter = urlAdapter
    }

    private fun loadData() {
        val urlMap = BuildConfig.API_URLS
        val names = ArrayList<String>()
        val urls = ArrayList<String>()
        // Names and URLs are added in the same pass, so index i in both lists describes one map
        // entry. For example, {A→u1, B→u2} gives names [A, B] and urls [u1, u2], and tapping row 1
        // yields u2.
        for (key in urlMap.keys) {
            names.add(key)
            urls.add(urlMap[key]!!)
        }

        if (urlAdapter != null) {
            urlAdapter?.addItems(
                names,
                urls,
                SharedPrefUtil.getSelectedUrlIndex(requireContext())
            )
        }

    }

    override fun onStart() {
        super.onStart()
        val displayMetrics = resources.displayMetrics

        // The window is sized in onStart, once the dialog window exists, taking the full screen
        // width in pixels and wrapping its height to the content.
        val deviceWidth = displayMetrics.widthPixels

        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {

                window.setLayout(
                    deviceWidth,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                // Tapping outside dismisses the dialog without running the selection steps.
                dialog.setCanceledOnTouchOutside(true)
            }
        }
    }


    companion object {
        @JvmStatic
        fun getInstance(): UrlPickerDialog {
            val dialog = UrlPickerDialog()
            val bundle = Bundle()
            dialog.arguments = bundle
            return dialog
        }

        /**
         * Holds the class's simple name, "UrlPickerDialog".
         */
        var TAG: String = UrlPickerDialog::class.java.simpleName
    }
}
