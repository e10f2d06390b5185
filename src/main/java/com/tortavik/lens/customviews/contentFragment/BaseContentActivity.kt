package com.tortavik.lens.customviews.contentFragment

import android.app.Application
import com.google.android.material.tabs.TabLayout

/**
 * An activity that shows Lens screens (ContentFragment) one at a time in the view named by
 * getFragmentHolderViewId(), with a progress overlay of its own.
 */
abstract class BaseContentActivity : BaseContentHolderActivity() {
    abstract fun getTabLayout(): TabLayout?

    abstract fun hasOngoingProcesses(): Boolean

    abstract fun getApplicationFragment(): Application

    abstract fun getFragmentHolderViewId(): Int

    abstract fun hideProgress()

    abstract fun showProgress()

    abstract fun showProgress(titleId: Int)

    abstract fun showProgress(title: String)

    /** [animation] is the entering screen's anim resource (AnimationsHelper), 0 for none. */
    fun startFragment(fragment: ContentFragment, animation: Int) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(animation, 0)
            .replace(getFragmentHolderViewId(), fragment)
            .commit()
    }
}
