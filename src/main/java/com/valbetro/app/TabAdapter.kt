/*
 * Supplies a caller-built fragment array to a FragmentPagerAdapter, where page n is array[n] and
 * the page count is the array's length.
 */
package com.valbetro.app

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TabAdapter(fm: FragmentManager, array: Array<Fragment>) : FragmentPagerAdapter(fm) {
    val array:Array<Fragment> = array

    override fun getItem(position: Int): Fragment {
        return array[position]
    }

    override fun getCount(): Int {
        return array.size
    }
}
