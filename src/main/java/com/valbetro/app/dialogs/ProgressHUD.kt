/*
 * Builds and shows a progress dialog in one call: a horizontal row with a spinner and a message,
 * padded by 16 dp, with the caller's indeterminate, cancel and listener settings. show returns the
 * dialog already showing, so the caller must keep it to dismiss it.
 */
package com.valbetro.app.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A small dialog with a spinner and a message, shown while a request is running.
 */
class ProgressHUD(context: Context) : Dialog(context) {

    companion object {
        fun show(
            context: Context,
            message: CharSequence,
            indeterminate: Boolean,
            cancelable: Boolean,
            cancelListener: DialogInterface.OnCancelListener?
        ): ProgressHUD {
            val dialog = ProgressHUD(context)
            // Converts 16 dp to pixels, truncating: at density 2.0 this is 32 and at 1.5 it is 24.
            // The same value pads the row and separates the text from the spinner.
            val padding = (16 * context.resources.displayMetrics.density).toInt()
            val layout = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding, padding, padding)
            }
            layout.addView(ProgressBar(context).apply { isIndeterminate = indeterminate })
            layout.addView(TextView(context).apply {
                text = message
                setPadding(padding, 0, 0, 0)
            })
            dialog.setContentView(layout)
            dialog.setCancelable(cancelable)
            dialog.setOnCancelListener(cancelListener)
            dialog.show()
            return dialog
        }
    }
}
