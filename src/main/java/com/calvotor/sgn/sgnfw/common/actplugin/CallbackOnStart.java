/*
 * A plug-in implements this to get its activity's start event.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnStart {
    void onStart();
}
