/*
 * Restyles an EditText as focus moves, switching its text color and rounded background between
 * active and inactive drawables. It also supplies a password transformation that draws a larger
 * dot in place of the standard masking dot.
 */
package com.valbetro.app.fragments

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.valbetro.app.R
import com.valbetro.app.utils.extensions.color

abstract class BaseFragment : Fragment(), View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            // Register this listener only on EditText views, since any other view fails this cast.
            // The fragment must also be attached, because activity!! throws otherwise.
            val view = v as EditText
            view.setTextColor(activity!!.color(R.color.colorPrimaryDark))
            view.background = activity!!.getDrawable(R.drawable.bg_ractangle_rounded_active)
        } else {
            val view = v as EditText
            view.setTextColor(activity!!.color(R.color.textColorPrimary))
            view.background = activity!!.getDrawable(R.drawable.bg_ractangle_rounded_inactive)
        }
    }

    /**
     * A singleton that wraps the platform's masked text and swaps characters as they are read.
     */
    object BiggerDotTransformation : PasswordTransformationMethod() {
        private const val DOT = '\u2022'
        private const val BIGGER_DOT = '\u25CF'
        override fun getTransformation(source: CharSequence, view: View): CharSequence {
            val transformation = super.getTransformation(source, view)
            return PasswordCharSequence(transformation)
        }

        private class PasswordCharSequence(val transformation: CharSequence) : CharSequence {
            override fun get(index: Int): Char {
                // Only characters equal to the standard bullet are swapped, so any character not
                // yet masked passes through unchanged.
                return if (transformation[index] == DOT) BIGGER_DOT else transformation[index]
            }

            override val length: Int
                get() = transformation.length

            override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
                return transformation.subSequence(startIndex, endIndex)
            }
        }
    }
}
