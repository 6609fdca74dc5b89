/*
 * Registers itself for the application's activity lifecycle events when built, and each
 * ActivityPlugin adds itself through register from its constructor. A created, started, resumed or
 * destroyed event is passed on only when it belongs to the hook's own activity. It goes only to
 * plug-ins that implement the matching Callback interface. Dispatch works on a copy of the plug-in
 * list taken under its lock, so a plug-in registered during a dispatch is not called for that
 * event and does not disturb the loop.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands one activity's created, started, resumed and destroyed events to each registered plug-in
 * that implements the matching Callback interface.
 */
public class ActivityPluginHook implements Application.ActivityLifecycleCallbacks {
    private final Activity mActivity;
    private final List<ActivityPlugin> mPlugins = new ArrayList<>();

    public ActivityPluginHook(Activity activity) {
        mActivity = activity;
        // Events from before construction are never seen: an activity that is already resumed gets
        // no onCreate, onStart or onResume here until its next transition.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public Activity getActivity() {
        return mActivity;
    }

    void register(ActivityPlugin plugin) {
        synchronized (mPlugins) {
            mPlugins.add(plugin);
        }
    }

    /** The registered plug-ins when the event is this hook's activity's, else none. */
    private List<ActivityPlugin> pluginsOf(Activity activity) {
        synchronized (mPlugins) {
            return activity == mActivity ? new ArrayList<>(mPlugins) : new ArrayList<>();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityPlugin plugin : pluginsOf(activity)) {
            if (plugin instanceof CallbackOnCreate) {
                ((CallbackOnCreate) plugin).onCreate(savedInstanceState);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityPlugin plugin : pluginsOf(activity)) {
            if (plugin instanceof CallbackOnStart) {
                ((CallbackOnStart) plugin).onStart();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityPlugin plugin : pluginsOf(activity)) {
            if (plugin instanceof CallbackOnResume) {
                ((CallbackOnResume) plugin).onResume();
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityPlugin plugin : pluginsOf(activity)) {
            if (plugin instanceof CallbackOnDestroy) {
                ((CallbackOnDestroy) plugin).onDestroy();
            }
        }
        if (activity == mActivity) {
            // Unregistered after the onDestroy calls, so plug-ins still hear the destroy; another
            // activity's destroy leaves the hook registered.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
