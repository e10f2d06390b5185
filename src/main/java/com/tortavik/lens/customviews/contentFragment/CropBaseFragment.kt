package com.tortavik.lens.customviews.contentFragment

import androidx.appcompat.app.AppCompatActivity

/** A full-screen editing step over a page: its title goes on the action bar; back() leaves it. */
abstract class CropBaseFragment : ContentFragment() {
    override fun onResume() {
        super.onResume()
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(getTitleStringId())
    }

    fun back() {
        onBack(false)
    }
}
