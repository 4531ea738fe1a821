/*
 * Keeps a static reference to the running Application, which getInstance returns only after
 * onCreate has run.
 */
package com.oblavex.media.select;

import android.app.Application;

public class MediaAApplication extends Application {
    private static MediaAApplication aApplication;

    public static MediaAApplication getInstance() {
        return aApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        aApplication = this;
    }
}
