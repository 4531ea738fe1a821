/*
 * Sets up process-wide state when the app starts: a static instance reachable through getInstance,
 * the display language applied to the app's resources, a count of started activities and the
 * Universal Image Loader configuration. The language is read from XmlSettingUtils, or chosen from
 * the device locale and saved on first run, then written into the resource Configuration.
 * isAppShowing reports whether any activity is currently started, using the counter kept by the
 * lifecycle callbacks.
 */
package com.oblavex.add100.bleantilost;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;

import com.oblavex.add100.bleantilost.utils.ThreadUtils;
import com.oblavex.add100.bleantilost.utils.XmlSettingUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Locale;


public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance(){
        return instance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance returns this as soon as the rest of onCreate runs.
        instance=this;
        initLanguage();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counted between onStart and onStop; during a switch the next activity starts
                // before the previous one stops, so the count stays above zero.
                showingPage++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                showingPage--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        // Image loading uses the shared ThreadUtils pool and shows the default avatar when an
        // image fails to load.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .taskExecutor(ThreadUtils.getPool())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .showImageOnFail(R.drawable.defalut_avatar).build()).build();
        ImageLoader.getInstance().init(config);
    }

    private void initLanguage() {
        int language = XmlSettingUtils.getLanguage();
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // Zero means no language is stored yet; the device locale chooses Chinese for Chinese and
        // English for anything else, and the choice is saved so later launches keep it.
        if (language == 0) {
            //如果xml中设置语言第一次存入，则读取手机当前语言设置
            //手机设置的语言是否是系统期望的语言
            language = Locale.getDefault().getLanguage().equals("zh") || (Locale
                    .getDefault().equals(Locale.SIMPLIFIED_CHINESE) | Locale
                    .getDefault().equals(Locale.CHINA)) ? XmlSettingUtils.LANGUAGE_CHINESE : XmlSettingUtils.LANGUAGE_ENGLISH;
            XmlSettingUtils.setLanguage(language);
        }
        // API 24 and up take a LocaleList, with the chosen language first and the other as
        // fallback; older versions accept a single locale.
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList locales = language == XmlSettingUtils.LANGUAGE_CHINESE ? new LocaleList
                    (Locale.SIMPLIFIED_CHINESE, Locale.ENGLISH) :
                    new LocaleList(Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE);
            configuration.setLocales(locales);
        } else {
            if (language == XmlSettingUtils.LANGUAGE_CHINESE) {
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
            } else {
                configuration.locale = Locale.ENGLISH;
            }
        }
        // Applies the change to the app's Resources so later string lookups use the chosen locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Started minus stopped activities; zero or less means no activity is visible.
     */
    private int showingPage=0;

    public boolean isAppShowing(){
        return showingPage >0;
    }

    class User{
        private String operateMac;
    }
}
