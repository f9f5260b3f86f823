/*
 * Binds the URL picker dialog's layout and exposes no views.
 */
package com.app.ukl.databinding

import android.view.View
import androidx.databinding.ViewDataBinding

class DialogUrlPickerBinding(root: View) : ViewDataBinding(root)
