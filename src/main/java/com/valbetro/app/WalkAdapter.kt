/*
 * Pages three bundled drawables in a ViewPager. Each page inflates the walk layout, sets its
 * drawable and attaches itself to the container. The inflated view is returned as the page key,
 * compared by identity and later removed from the container.
 */
package com.valbetro.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

class WalkAdapter : PagerAdapter() {
    /**
     * Array order is page order, and getCount is derived from this size.
     */
    private val mImg = arrayOf(R.drawable.walk1, R.drawable.walk2, R.drawable.walk3)

    override fun isViewFromObject(v: View, obj: Any): Boolean {
        return v === obj
    }

    override fun getCount(): Int {
        return mImg.size
    }


    override fun instantiateItem(parent: ViewGroup, position: Int): Any {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_walk, parent, false)
        v.findViewById<ImageView>(R.id.ivWalk).setImageResource(mImg[position])
        parent.addView(v)
        return v
    }

    override fun destroyItem(parent: ViewGroup, position: Int, obj: Any) {
        parent.removeView(obj as View)
    }
}
