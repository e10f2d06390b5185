/*
 * Acts as a pass-through launcher: it finds the app's main activity class by name, starts it with
 * the incoming intent's extras, then finishes. The class name comes from Flutter's shared
 * preferences, falling back to SfmcManagerPlugin.mainActivityClassName, which is saved to those
 * preferences when used. Each lifecycle and touch override reports to InstrumentationCallbacks
 * before calling the superclass.
 */
package com.example.sfmc_manager

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks
import com.fullstory.FS

class NotificationHandlerActivity : Activity() {
    companion object {
        private const val MainActivityClassNameKey = "flutter.MainActivityClassName"
        private const val FlutterSharedPreferences = "FlutterSharedPreferences"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The callback runs before super.onCreate, the same callback-then-super order every
        // override here follows.
        InstrumentationCallbacks.onCreateCalled(this, savedInstanceState)
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(FlutterSharedPreferences, MODE_PRIVATE)
        // The stored preference wins. The plugin value is read only when it is missing, and an
        // empty plugin string is treated as absent, so nothing is saved and the result stays null.
        val activityClazzName = prefs.getString(MainActivityClassNameKey, null)
                ?: SfmcManagerPlugin.mainActivityClassName.takeIf { it.isNotEmpty() }?.also {
                    prefs.edit().putString(MainActivityClassNameKey, it).apply()
                }

        // With no class name there is nothing to open, so the activity logs an error and closes
        // without starting anything.
        if(activityClazzName == null) {
            FS.log_e("NotificationHandler", "MainActivityClassName is not defined")
            finish()
            return
        }
        val activityClazz = Class.forName(activityClazzName)
        val intent = Intent(this, activityClazz)
        // This forwards the launching intent's extras so the target activity receives the
        // notification payload. It is skipped when there are none.
        this.intent.extras?.let { intent.putExtras(it) }
        // CLEAR_TOP reuses an existing instance of the target, removing activities above it,
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        InstrumentationCallbacks.dispatchTouchEventCalled(this, event)
        return super.dispatchTouchEvent(event)
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        InstrumentationCallbacks.onConfigurationChangedCalled(this, configuration)
        super.onConfigurationChanged(configuration)
    }

    override fun onDestroy() {
        InstrumentationCallbacks.onDestroyCalled(this)
        super.onDestroy()
    }

    override fun onPause() {
        InstrumentationCallbacks.onPauseCalled(this)
        super.onPause()
    }

    override fun onRestart() {
        InstrumentationCallbacks.onRestartCalled(this)
        super.onRestart()
    }

    override fun onResume() {
        InstrumentationCallbacks.onResumeCalled(this)
        super.onResume()
    }

    override fun onStart() {
        InstrumentationCallbacks.onStartCalled(this)
        super.onStart()
    }

    override fun onStop() {
        InstrumentationCallbacks.onStopCalled(this)
        super.onStop()
    }
}
