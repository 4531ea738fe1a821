package com.oblavex.add100.bleantilost.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    private static ExecutorService pool;

    /**
     * The one pool the app shares: image loading, vibration, reconnect scans and timeouts.
     */
    public static synchronized ExecutorService getPool() {
        if (pool == null) {
            pool = Executors.newCachedThreadPool();
        }
        return pool;
    }
}
