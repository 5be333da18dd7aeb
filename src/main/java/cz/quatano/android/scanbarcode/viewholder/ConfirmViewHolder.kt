/*
 * Holds the confirm layout's code label and button; bind shows a scanned code and enables
 * confirming only for non-empty text.
 */
package cz.quatano.android.scanbarcode.viewholder

import android.support.annotation.LayoutRes
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import cz.quatano.android.scanbarcode.R
import cz.quatano.android.scanbarcode.view.isVisible

class ConfirmViewHolder(itemView: View) {

    companion object {

        @LayoutRes
        val LAYOUT_ID = R.layout.scanbarcode_view_confirm
    }

    private val confirmTextView: TextView = itemView.findViewById(R.id.textView_scannedCode)
    private val button: Button = itemView.findViewById(R.id.button_confirm)

    init {
        // Starts in the empty state: button disabled, label hidden.
        bind(null, null)
    }

    fun bind(barcodeText: String?, onClickListener: View.OnClickListener?) {
        // Null or empty text counts as failure; the listener is set regardless, and null removes
        // the old one.
        val isSuccess = !TextUtils.isEmpty(barcodeText)
        button.isEnabled = isSuccess
        confirmTextView.isVisible = isSuccess
        confirmTextView.text = barcodeText
        button.setOnClickListener(onClickListener)
    }
}
