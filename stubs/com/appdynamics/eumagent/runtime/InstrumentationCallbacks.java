// Stand-in for AppDynamics' monitoring agent (com.appdynamics, not served by any registry here). Its lifecycle
// callbacks record nothing; the calls its build tooling puts in place of platform calls do those platform calls.
package com.appdynamics.eumagent.runtime;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public final class InstrumentationCallbacks {
    private InstrumentationCallbacks() {
    }

    public static void setOnClickListenerCalled(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public static void onCreateCalled(Activity activity, Bundle savedInstanceState) {
    }

    public static void dispatchTouchEventCalled(Activity activity, MotionEvent event) {
    }

    public static void onConfigurationChangedCalled(Activity activity, Configuration configuration) {
    }

    public static void onDestroyCalled(Activity activity) {
    }

    public static void onPauseCalled(Activity activity) {
    }

    public static void onRestartCalled(Activity activity) {
    }

    public static void onResumeCalled(Activity activity) {
    }

    public static void onStartCalled(Activity activity) {
    }

    public static void onStopCalled(Activity activity) {
    }
}
