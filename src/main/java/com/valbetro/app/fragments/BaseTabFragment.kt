package com.valbetro.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.valbetro.app.activities.BaseActivity

/**
 * Base of the tabs hosted by MainActivity: inflates the layout the tab names and hands over to its
 * no-argument onViewCreated once the view exists.
 */
abstract class BaseTabFragment : BaseFragment() {

    abstract fun getLayoutToInflateResId(): Int

    abstract fun getTitle(): String

    abstract fun getTabIconResId(): Int

    protected abstract fun onViewCreated()

    /**
     * The hosting screen, for its toast, progress HUD and result callbacks; null once detached.
     */
    @get:JvmName("getBaseActivity")
    val activity: BaseActivity?
        get() = getActivity() as BaseActivity?

    fun findViewById(id: Int): View? = view?.findViewById(id)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutToInflateResId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated()
    }

    open class SimplePageChangeListener : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {

        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    }
}
