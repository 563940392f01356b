/*
 * Supplies two pages to a ViewPager: the new-app list at position 0 and the installed-app list at
 * 1, with titles from string resources. Any other position falls back to the new-app page and
 * title.
 */
package com.valbetro.app.fragments

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.valbetro.app.R

class MyPagerAdapter(fm: FragmentManager, c: Context?) : FragmentPagerAdapter(fm) {
    /**
     * Set from c in init, and must be non-null before getPageTitle runs, since each branch
     * dereferences it with !!.
     */
    private var ctx: Context? = null
    /**
     * FragmentPagerAdapter calls this only when no fragment exists yet for the position, so
     * returning a new instance each time is expected.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> NewAppListFragment()
            1 -> InstalledAppListFragment()
            else -> NewAppListFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> ctx!!.getString(R.string.lbl_new)
            1 -> ctx!!.getString(R.string.lbl_installed)
            else -> ctx!!.getString(R.string.lbl_new)
        }
    }

    init {
        ctx = c
    }
}
