/*
 * Top-level helpers for fragment transactions, view inflation, colour lookups and delayed
 * main-thread work. The three fragment helpers commit with commitAllowingStateLoss, so they don't
 * throw after the activity has saved its state, but a change committed then can be lost if the
 * activity is recreated.
 */
package com.valbetro.app.utils.extensions

import android.content.Context
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

fun addFragment(activity: AppCompatActivity, fragment: Fragment, containerId: Int) {
    activity.supportFragmentManager.beginTransaction().add(containerId, fragment).commitAllowingStateLoss()
}

fun showFragment(activity: AppCompatActivity, fragment: Fragment) {
    activity.supportFragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss()
}

fun hideFragment(activity: AppCompatActivity, fragment: Fragment) {
    activity.supportFragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss()
}

fun ImageView.applyColorFilter(color: Int) = setColorFilter(color, PorterDuff.Mode.SRC_IN)

fun Context.color(@ColorRes colorResId: Int) = ContextCompat.getColor(this, colorResId)

/**
 * Runs the action on the main thread after the given delay in milliseconds.
 */
fun runDelayed(delayMillis: Long, action: () -> Unit) {
    // A new Handler on the main looper is made per call and isn't returned, so the caller has no
    // handle to cancel the posted action.
    Handler(Looper.getMainLooper()).postDelayed(action, delayMillis)
}

/**
 * attachToRoot is false: the view is measured with this group's layout params but isn't added, so
 * the caller must add it.
 */
fun ViewGroup.inflate(@LayoutRes layoutResId: Int): View = LayoutInflater.from(context).inflate(layoutResId, this, false)
