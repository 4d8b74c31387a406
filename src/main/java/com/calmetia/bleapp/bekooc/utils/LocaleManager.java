/*
 * Maps a stored language index to a Locale and applies it to an app's resources. setLanguage saves
 * the index through PrefsStore first, then resolves it with getLocale and pushes the locale into
 * the resources' configuration. getLanguageIndex reads the saved index back. The singleton only
 * holds the context given to initialize, and getInstance returns null until initialize runs.
 */
package com.calmetia.bleapp.bekooc.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LocaleManager {
    private static LocaleManager instance;

    private Context context;

    public static LocaleManager getInstance() {
        return instance;
    }

    /**
     * Index 0 follows the system locale and 1 to 7 pick fixed languages; any other index keeps the
     * context's current locale, which is read first.
     */
    public static Locale getLocale(Context context, int languageIdx) {
        Locale locale = context.getResources().getConfiguration().locale;
        switch (languageIdx) {
            case 0:
                locale = Resources.getSystem().getConfiguration().locale;
                break;
            case 1:
                locale = Locale.ENGLISH;
                break;
            case 2:
                locale = new Locale("de");
                break;
            case 3:
                locale = Locale.FRANCE;
                break;
            case 4:
                locale = Locale.ITALIAN;
                break;
            case 5:
                locale = new Locale("es");
                break;
            case 6:
                locale = new Locale("nl");
                break;
            case 7:
                locale = new Locale("ja");
                break;
        }

        return locale;
    }

    public static void initialize(Context context) {
        instance = new LocaleManager();
        instance.context = context;
    }

    /**
     * When no language was ever saved this gives 0, which getLocale turns into the system locale.
     */
    public static int getLanguageIndex(Context context) {
        return PrefsStore.getLanguage(context);
    }

    public static void setLanguage(Context context, int languageIdx) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = LocaleManager.getLocale(context, languageIdx);
        DisplayMetrics dm = resources.getDisplayMetrics();

        PrefsStore.setLanguage(context, languageIdx);

        // From Android N the locale also becomes the process default LocaleList and the
        // configuration's whole list. Older releases set only the single locale, through setLocale
        // from API 17 or through the public field before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            resources.updateConfiguration(configuration, dm);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
            } else {
                configuration.locale = locale;
            }

            resources.updateConfiguration(configuration, dm);
        }
    }
}
