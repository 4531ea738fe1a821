/*
 * Keeps the app language and a default device MAC in the private "setting" SharedPreferences. The
 * preferences are opened lazily through the application instance on first use and then cached in a
 * static field.
 */
package com.oblavex.add100.bleantilost.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblavex.add100.bleantilost.MyApplication;

public class XmlSettingUtils {
    public static final int LANGUAGE_CHINESE = 1;
    public static final int LANGUAGE_ENGLISH = 2;
    private static SharedPreferences sharedPreferences;
    public static SharedPreferences getSharedPreferences(){
        if(sharedPreferences == null)
            sharedPreferences = MyApplication.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    public static int getLanguage(){
       // Returns 0 when no language was ever stored, which matches neither LANGUAGE_CHINESE nor
       // LANGUAGE_ENGLISH.
       return getSharedPreferences().getInt("language",0);
    }

    public static void setLanguage(int language){
        // commit writes the change synchronously before returning.
        getSharedPreferences().edit().putInt("language",language).commit();
    }

    public static String getdefaultMac(){
        // Returns null until setDefalutMac has stored a value.
        return getSharedPreferences().getString("defalut_device",null);
    }

    public static void  setDefalutMac(String mac){
        getSharedPreferences().edit().putString("defalut_device",mac).commit();
    }
}
