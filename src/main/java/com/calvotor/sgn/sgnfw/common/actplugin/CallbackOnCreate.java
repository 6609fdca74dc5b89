/*
 * A plug-in implements this to get its activity's create event.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.os.Bundle;

public interface CallbackOnCreate {
    void onCreate(Bundle savedInstanceState);
}
