/*
 * Plain stand-in for the FMOD sound engine's Java entry point, which is not served. MainActivity
 * initialises it; the app's voice changes are done by native-lib with libsox, not by FMOD.
 */
package org.fmod;

import android.content.Context;

public class FMOD {

    public static boolean init(Context context) {
        return context != null;
    }

    public static void close() {
    }
}
