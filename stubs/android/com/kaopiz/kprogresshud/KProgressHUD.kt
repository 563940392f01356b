// Stand-in for KProgressHUD (com.kaopiz.kprogresshud): the library is not served by the package
// registries this build can reach. A plain Dialog with a spinner and a label, built in code.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD private constructor(context: Context) {

    enum class Style { SPIN_INDETERMINATE }

    private val dialog = Dialog(context)
    private val label = TextView(context)

    init {
        val density = context.resources.displayMetrics.density
        val padding = (20 * density).toInt()
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#B0000000"))
                cornerRadius = 10 * density
            }
        }
        box.addView(ProgressBar(context).apply { isIndeterminate = true })
        label.setTextColor(Color.WHITE)
        label.gravity = Gravity.CENTER
        label.setPadding(0, padding / 2, 0, 0)
        label.visibility = View.GONE
        box.addView(label)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(box)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
    }

    /** Only the indeterminate spinner exists, so there is nothing to change. */
    fun setStyle(@Suppress("UNUSED_PARAMETER") style: Style): KProgressHUD = this

    fun setLabel(label: String?): KProgressHUD {
        this.label.text = label
        this.label.visibility = if (label.isNullOrEmpty()) View.GONE else View.VISIBLE
        return this
    }

    fun setCancellable(cancellable: Boolean): KProgressHUD {
        dialog.setCancelable(cancellable)
        return this
    }

    /** The platform spinner runs at its own speed, so this changes nothing. */
    fun setAnimationSpeed(@Suppress("UNUSED_PARAMETER") scale: Int): KProgressHUD = this

    /** How dark the screen behind gets, from 0 (not at all) to 1 (black). */
    fun setDimAmount(dimAmount: Float): KProgressHUD {
        dialog.window?.let { window ->
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(dimAmount)
        }
        return this
    }

    fun show(): KProgressHUD {
        if (!dialog.isShowing) dialog.show()
        return this
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }

    companion object {
        @JvmStatic
        fun create(context: Context): KProgressHUD = KProgressHUD(context)
    }
}
