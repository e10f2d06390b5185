package com.tortavik.lens.customviews.contentFragment

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * A full-screen editing step over a page: its title goes on the host's action bar, and back (the
 * system's or [back]) goes to [onBack].
 */
abstract class CropBaseFragment : ContentFragment() {
    abstract fun getTitleStringId(): Int

    abstract fun hasFab(): Boolean

    /** Leaves the step; true when handled. */
    abstract fun onBack(soft: Boolean): Boolean

    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            onBack(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun onResume() {
        super.onResume()
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(getTitleStringId())
    }

    fun back() {
        onBack(false)
    }
}
