/*
 * Counts started activities through lifecycle callbacks and notifies listeners when the count goes
 * from 0 to 1 and back to 0. One shared instance holds the count and the listeners, and listeners
 * are never removed.
 */
package com.dorvira.android.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners when the app's first activity starts and when its last one stops.
 */
public class ForegroundHelper implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();
        void onBecameBackground();
    }

    private static ForegroundHelper instance;
    private final List<Listener> listeners = new ArrayList<>();
    private int startedActivities = 0;

    public static ForegroundHelper get(Application application) {
        if (instance == null) {
            instance = new ForegroundHelper();
        }
        // a new Application (a test, or a restarted process) gets its own registration
        application.unregisterActivityLifecycleCallbacks(instance);
        // Unregistering first keeps the instance registered only once, so repeated get calls do
        // not count each start twice.
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Android starts the new activity before it stops the old one, so moving between screens
        // takes the count from 1 to 2 and back to 1 and fires nothing.
        if (++startedActivities == 1) {
            for (Listener listener : listeners) listener.onBecameForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The positive check keeps the count from going below zero when a stop arrives for an
        // activity that started before registration.
        if (startedActivities > 0 && --startedActivities == 0) {
            for (Listener listener : listeners) listener.onBecameBackground();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
