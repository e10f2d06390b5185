package com.tortavik.lens.customviews.contentFragment

import android.app.Application
import androidx.fragment.app.Fragment

/**
 * A Lens screen shown inside a host activity's content container. Progress goes to the host when it
 * is a BaseContentActivity; the next screen replaces this one in the same container, in any host.
 */
open class ContentFragment : Fragment() {
    val application: Application?
        get() = (activity as? BaseContentActivity)?.getApplicationFragment() ?: activity?.application

    fun showProgress() {
        (activity as? BaseContentActivity)?.showProgress()
    }

    fun hideProgress() {
        (activity as? BaseContentActivity)?.hideProgress()
    }

    /** [animation] is the entering screen's anim resource (AnimationsHelper), 0 for none. */
    fun startFragment(fragment: ContentFragment, animation: Int) {
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(animation, 0)
            .replace(id, fragment)
            .commit()
    }
}
