/*
 * An empty dialog fragment made through getInstance, with TAG naming it in the fragment manager.
 */
package com.app.ukelui.dialog

import androidx.fragment.app.DialogFragment

class InformationDialog : DialogFragment() {

    companion object {
        const val TAG = "InformationDialog"

        @JvmStatic
        fun getInstance(): InformationDialog = InformationDialog()
    }
}
