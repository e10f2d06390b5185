package com.tortavik.lens.customviews.contentFragment

import androidx.appcompat.app.AppCompatActivity

/**
 * An activity that holds Lens content fragments and lets them set their toolbar as its action bar.
 * Every Lens host (CaptureActivity, BaseContentActivity's screens) is an AppCompatActivity, which is
 * all the fragments need of it.
 */
typealias BaseContentHolderActivity = AppCompatActivity
