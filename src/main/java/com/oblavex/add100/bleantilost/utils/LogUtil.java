/*
 * Writes info-level Android log lines only while both DebugUtils.DEBUG_ENABLE and the local DEBUG
 * flag are true.
 */
package com.oblavex.add100.bleantilost.utils;

import android.util.Log;

public class LogUtil {

    private static final boolean DEBUG = true;


    public static void i(String name, String content) {
        if (DebugUtils.DEBUG_ENABLE && DEBUG) {
            Log.i(name, "" + content);
        }
    }
}
