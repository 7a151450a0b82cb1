/*
 * Switches the app's resource locale to one of a fixed set of language codes and saves the choice
 * in the private preferences file "data" under the key "lang". init must run first. It stores the
 * Resources and Context that setLanguage and both preference helpers use, then reapplies any saved
 * code. setLanguage maps the code to a Locale, updates the stored Resources in place, and saves a
 * code for the next init to restore.
 */
package com.dorsator.sdk.util.locale;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LocaleUtil {
    /**
     * Null until init, so calling setLanguage before init fails at its first line.
     */
    private static Resources resources;
    private static Context appContext = null;

    /**
     * Returns null before init, or when no code has been saved yet.
     */
    private static String getSavedLanguage() {
        return appContext != null
                ? appContext.getSharedPreferences("data", Activity.MODE_PRIVATE).getString("lang", null)
                : null;
    }

    public static void init(Context context) {
        resources = context.getResources();
        appContext = context;

        // 读取上次保存的语言，有则重新应用
        String savedLanguage = getSavedLanguage();
        if (savedLanguage != null) {
            setLanguage(savedLanguage);
        }
    }

    public static void setLanguage(String language) {
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Locale locale = null;
        // The code to save, which can differ from the Locale applied: "vi" and "id" show English
        // text but save their own code, so the next init restores them as they were chosen.
        String lang = "";
        switch (language) {
            // "" is the code that "default" saves, so init restores English from it.
            case "":
            case "default":
                locale = Locale.ENGLISH;
                break;
            case "en":
                //英文
                locale = Locale.ENGLISH;
                lang = "en";
                break;
            case "zh-cn":
                //简体中文
                locale = Locale.SIMPLIFIED_CHINESE;
                lang = "zh-cn";
                break;
            case "zh-hk":
                //繁体中文
                locale = Locale.TRADITIONAL_CHINESE;
                lang = "zh-hk";
                break;
            case "vi":
                locale = Locale.ENGLISH;
                lang = "vi";
                break;
            case "th":
                //泰文
                locale = new Locale("th", "TH");
                // createConfigurationContext exists from API 17 on as well.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    appContext.createConfigurationContext(configuration);
                }
                lang = "th";
                break;
            case "id":
                locale = Locale.ENGLISH;
                lang = "id";
                break;
            case "de":
                locale = new Locale("de", "DE");
                lang = "de";
                break;
            case "ja":
                locale = Locale.JAPANESE;
                lang = "ja";
                break;
        }

        // setLayoutDirection and setLocale exist from API 17 on. Older versions write the public
        // locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        // Changes only the Resources object captured by init.
        resources.updateConfiguration(configuration, displayMetrics);
        saveLanguage(lang);
    }

    /**
     * Does nothing before init. apply updates the in-memory value at once and writes the file in
     * the background.
     */
    private static void saveLanguage(String language) {
        if (appContext != null) {
            SharedPreferences sharedPrefs = appContext.getSharedPreferences("data", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("lang", language);
            editor.apply();
        }
    }
}
