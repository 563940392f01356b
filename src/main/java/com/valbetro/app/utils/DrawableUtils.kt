/*
 * Builds background drawables in code: solid fills with edge borders, rounded rectangles, stroked
 * rounded rectangles, pressed and enabled state selectors, and ripples. Each pixel-based builder
 * has a Raw variant that resolves color resource ids through ContextCompat and converts dp values
 * to pixels with Utils.toPixel before delegating to it. Results can be nested, for example a
 * rounded drawable passed as the content of a ripple or as one state of a selector, and
 * setDrawableCompat puts one on a view's background. No state is kept between calls, and each
 * builder returns a newly constructed drawable.
 */
package com.valbetro.app.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.View

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

@Suppress("unused")
object DrawableUtils {

    /**
     * Layer 0 fills the whole bounds with the border color, and layer 1, the background, is inset
     * by the given pixels. The border therefore shows only on sides with a nonzero inset: insets
     * 0, 0, 0, 2 give a 2px line along the bottom.
     */
    fun bordered(bgColor: Int, borderColor: Int, left: Int, top: Int, right: Int, bottom: Int): LayerDrawable {
        return LayerDrawable(arrayOf(ColorDrawable(borderColor), ColorDrawable(bgColor))).apply {
            setLayerInset(1, left, top, right, bottom)
        }
    }

    fun borderedRaw(context: Context, @ColorRes bgColorResId: Int, @ColorRes borderColorResId: Int, leftInDp: Int, topInDp: Int, rightInDp: Int, bottomInDp: Int): LayerDrawable {
        return bordered(getColor(context, bgColorResId), getColor(context, borderColorResId),
            toPixel(context, leftInDp), toPixel(context, topInDp),
            toPixel(context, rightInDp), toPixel(context, bottomInDp))
    }

    /**
     * The corner radius is in pixels and applies to all four corners.
     */
    fun rounded(color: Int, corner: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = corner.toFloat()
            setColor(color)
        }
    }

    fun roundedRaw(context: Context, @ColorRes color: Int, cornerInDp: Int): GradientDrawable {
        return rounded(getColor(context, color), toPixel(context, cornerInDp))
    }

    /**
     * Starts from the uniform radius topLeft, then cornerRadii overrides it. The array holds an x
     * and a y radius for each corner, in the order top-left, top-right, bottom-right, bottom-left.
     */
    fun rounded(color: Int, topLeft: Int, topRight: Int, bottomRight: Int, bottomLeft: Int): GradientDrawable {
        return rounded(color, topLeft).apply {
            cornerRadii = floatArrayOf(
                topLeft.toFloat(), topLeft.toFloat(),
                topRight.toFloat(), topRight.toFloat(),
                bottomRight.toFloat(), bottomRight.toFloat(),
                bottomLeft.toFloat(), bottomLeft.toFloat()
            )
        }
    }

    /**
     * Color goes through getColor, so it must be a color resource id even though the parameter has
     * no annotation.
     */
    fun roundedRaw(context: Context, color: Int, topLeftInDp: Int, topRightInDp: Int, bottomRightInDp: Int, bottomLeftInDp: Int): GradientDrawable {
        return rounded(getColor(context, color),
            toPixel(context, topLeftInDp),
            toPixel(context, topRightInDp),
            toPixel(context, bottomRightInDp),
            toPixel(context, bottomLeftInDp))
    }

    fun roundedBordered(color: Int, corner: Int, borderColor: Int, border: Int): GradientDrawable {
        return rounded(color, corner).apply {
            // Draws a border of the given pixel width around the rounded shape.
            setStroke(border, borderColor)
        }
    }

    fun roundedBorderedRaw(context: Context, @ColorRes colorResId: Int, cornerInDp: Int, @ColorRes borderColorResId: Int, borderInDp: Int): GradientDrawable {
        return roundedBordered(getColor(context, colorResId), toPixel(context, cornerInDp), getColor(context, borderColorResId), toPixel(context, borderInDp))
    }

    fun pressedStateDrawable(unpressed: Drawable, pressed: Drawable): StateListDrawable {
        return StateListDrawable().apply {
            // The negated state_pressed entry matches whenever the view is not pressed, and the
            // second entry matches when it is pressed.
            addState(intArrayOf(-android.R.attr.state_pressed), unpressed)
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
        }
    }

    fun enabledStateDrawable(disabled: Drawable, enabled: Drawable): StateListDrawable {
        return StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), disabled)
            addState(intArrayOf(android.R.attr.state_enabled), enabled)
        }
    }

    // Uses the theme's colorControlHighlight as the ripple color.
    fun ripple(context: Context, drawable: Drawable? = null): RippleDrawable {
        val value = TypedValue()
        // With resolveRefs set to true, value.resourceId must name a color resource for the
        // getColor call below to work.
        context.theme.resolveAttribute(android.R.attr.colorControlHighlight, value, true)
        return ripple(ContextCompat.getColor(context, value.resourceId), drawable)
    }

    fun ripple(color: Int, drawable: Drawable? = null): RippleDrawable {
        val colors = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(color))
        // The mask is null, so the ripple is clipped by the content drawable; when drawable is
        // null, the ripple is unbounded.
        return RippleDrawable(colors, drawable, null)
    }

    /**
     * Both overloads only delegate to ripple, using the drawable as the ripple's content.
     */
    fun checkOSAndGetDrawable(context: Context, normalDrawable: Drawable): Drawable {
        return ripple(context, normalDrawable)
    }

    fun checkOSAndGetDrawable(color: Int, normalDrawable: Drawable): Drawable {
        return ripple(color, normalDrawable)
    }

    fun getDrawableFromRes(context: Context, @DrawableRes drawableRes: Int): Drawable? {
        return ContextCompat.getDrawable(context, drawableRes)
    }

    fun setDrawableCompat(view: View, drawable: Drawable) {
        view.background = drawable
    }

    private fun getColor(context: Context, @ColorRes colorResId: Int): Int {
        return ContextCompat.getColor(context, colorResId)
    }

    private fun toPixel(context: Context, dp: Int): Int {
        // toInt truncates the converted value, so 1.5 pixels becomes 1.
        return Utils.toPixel(context, dp.toFloat()).toInt()
    }
}
