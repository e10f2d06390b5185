package com.tortavik.lens.customviews.contentFragment

import android.app.Application
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * A Lens screen shown inside a host activity's content container. Progress goes to the host when it
 * is a BaseContentActivity; the next screen replaces this one in the same container, in any host.
 */
open class ContentFragment : Fragment() {
    private var parentManager: FragmentManager? = null
    private var containerId = 0

    val application: Application?
        get() = (activity as? BaseContentActivity)?.getApplicationFragment() ?: activity?.application

    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentManager = parentFragmentManager
        containerId = id
    }

    fun showProgress() {
        (activity as? BaseContentActivity)?.showProgress()
    }

    fun hideProgress() {
        (activity as? BaseContentActivity)?.hideProgress()
    }

    /**
     * [animation] is the entering screen's anim resource (AnimationsHelper), 0 for none. Works after
     * this screen was itself replaced: a result that arrives late replaces the screen that followed,
     * in the same place and without entering again.
     */
    fun startFragment(fragment: ContentFragment, animation: Int) {
        val manager = parentManager?.takeUnless { it.isDestroyed || it.isStateSaved } ?: return
        manager.beginTransaction()
            .setCustomAnimations(if (isAdded) animation else 0, 0)
            .replace(containerId, fragment)
            .commit()
    }
}
