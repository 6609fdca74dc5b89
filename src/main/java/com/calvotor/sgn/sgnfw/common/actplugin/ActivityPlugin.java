package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * A plug-in of one activity. It receives that activity's lifecycle through the Callback
 * interfaces it implements.
 */
public class ActivityPlugin {
    public ActivityPlugin(ActivityPluginHook pluginHook) {
        pluginHook.register(this);
    }
}
