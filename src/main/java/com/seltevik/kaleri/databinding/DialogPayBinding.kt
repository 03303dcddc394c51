/*
 * Binds the dialog_pay layout: bind looks up tvLog once under the given root and keeps both views
 * for the payment dialog.
 */
package com.seltevik.kaleri.databinding

import android.view.View
import android.widget.TextView
import com.seltevik.kaleri.R

/**
 * View binding of layout dialog_pay.
 */
class DialogPayBinding private constructor(val root: View, val tvLog: TextView) {
    companion object {
        @JvmStatic
        fun bind(view: View): DialogPayBinding = DialogPayBinding(view, view.findViewById(R.id.tvLog))
    }
}
