/*
 * Holds the compile-time switch that LogUtil checks before it writes anything.
 */
package com.oblavex.add100.bleantilost.utils;

public class DebugUtils {
    public final static boolean DEBUG_ENABLE = true;
}
