/*
 * Provides the home tab, which hosts a TabLayout over a two-page ViewPager of new and installed
 * apps. onViewCreated attaches MyPagerAdapter, binds the tabs, restores current_item and records
 * each page change back into it. Each resume schedules a delayed check that jumps once to the
 * installed page when AppSettings.isRecentlyInstalled is set.
 */
package com.valbetro.app.fragments

import android.os.Handler
import android.util.Log
import androidx.viewpager.widget.ViewPager
import com.valbetro.app.AppSettings
import com.valbetro.app.R
import com.google.android.material.tabs.TabLayout

class TabAppListFragment : BaseTabFragment() {

    internal var tabLayout: TabLayout? = null
    internal var fragmentAdapter: MyPagerAdapter? = null

    /**
     * Lives on the fragment instance, so it outlasts view recreation and restores the selected
     * page when the view is rebuilt.
     */
    var current_item = 0


    override fun getLayoutToInflateResId(): Int {
        return R.layout.fragment_tab_app_list
    }

    override fun getTitle(): String {
        return "Home"
    }

    override fun getTabIconResId(): Int {
        return R.drawable.tab_home_icon
    }

    override fun onViewCreated() {
        tabLayout = findViewById(R.id.tabLayout) as TabLayout

        // setupWithViewPager below rebuilds the tabs from the adapter, so the shown labels come
        // from MyPagerAdapter.getPageTitle.
        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.lbl_new)))
        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.lbl_installed)))
        // Uses childFragmentManager so the page fragments are nested in this fragment and follow
        // its lifecycle.
        fragmentAdapter = MyPagerAdapter(childFragmentManager, context)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = fragmentAdapter
        tabLayout!!.setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))

        // Passing false jumps straight to the saved page without a scroll animation.
        requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(current_item, false)
        requireView().findViewById<ViewPager>(R.id.viewPager)
            .addOnPageChangeListener(object : SimplePageChangeListener() {
                override fun onPageSelected(position: Int) {
                    current_item = position
                }
            })
    }

    override fun onResume() {
        super.onResume()
        Log.d("mylog", "tabapplistfragment newapp")
        // Switch to the installed tab once after a fresh install
        Handler().postDelayed({
            // Runs 500 ms after resume. Clearing the flag keeps later resumes on the page the user
            // picked.
            // A view destroyed in the meantime leaves the flag for the next resume.
            if (AppSettings.isRecentlyInstalled && view != null) {
                // Page 1 is the installed-app list in MyPagerAdapter.
                requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, false)
                AppSettings.isRecentlyInstalled = false

                // Asks the pager to query the adapter again after the switch.
                fragmentAdapter?.notifyDataSetChanged()
                requireView().findViewById<ViewPager>(R.id.viewPager).adapter?.notifyDataSetChanged()
            }
        }, 500)
    }
}
