/*
 * A plug-in implements this to get its activity's resume event.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnResume {
    void onResume();
}
