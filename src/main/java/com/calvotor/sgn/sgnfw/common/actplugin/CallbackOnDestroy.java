/*
 * A plug-in implements this to get its activity's destroy event.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnDestroy {
    void onDestroy();
}
