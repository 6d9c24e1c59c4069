package com.dorrevo.bikerace.localization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The languages the game can be played in and the one chosen. The choice is kept in the app's
 * preferences and applied to every screen's resources; with no choice kept, the device's language
 * is used when the game has it, English otherwise.
 */
public class LanguageCatalog {

    public enum Language {
        ENGLISH("en"),
        JAPANESE("ja");

        private final String code;

        Language(String code) {
            this.code = code;
        }

        Locale getLocale() {
            return new Locale(code);
        }

        /** The language with this index; ENGLISH for an unknown one. */
        public static Language fromIndex(int index) {
            Language[] all = values();
            return index >= 0 && index < all.length ? all[index] : ENGLISH;
        }

        static Language fromCode(String code) {
            if (code != null) {
                for (Language l : values()) {
                    if (l.code.equalsIgnoreCase(code)) {
                        return l;
                    }
                }
            }
            return null;
        }
    }

    private static final String PREFS_NAME = "com.dorrevo.bikerace.language";
    private static final String KEY_LANGUAGE = "language";

    private static Context appContext = null;
    private static Language current = null;

    private LanguageCatalog() {
    }

    /** Applies the kept language to the activity's resources (call in onCreate). */
    public static void applyLanguage(Activity activity) {
        remember(activity);
        apply(activity.getResources(), activity.getResources().getConfiguration(), getStoredLanguage());
    }

    /** Applies the kept language again after a configuration change. */
    public static void applyLanguage(Activity activity, Configuration newConfig) {
        remember(activity);
        apply(activity.getResources(), newConfig, getStoredLanguage());
    }

    /** The language the game's resources use now. */
    public static synchronized Language getCurrentLanguage() {
        return current != null ? current : getStoredLanguage();
    }

    /** The language chosen and kept; with none kept, the device's language if the game has it, else English. */
    public static Language getStoredLanguage() {
        Context context;
        synchronized (LanguageCatalog.class) {
            context = appContext;
        }
        if (context != null) {
            Language kept = Language.fromCode(prefs(context).getString(KEY_LANGUAGE, null));
            if (kept != null) {
                return kept;
            }
        }
        Language device = Language.fromCode(Resources.getSystem().getConfiguration().locale.getLanguage());
        return device != null ? device : Language.ENGLISH;
    }

    /** Keeps the language and applies it to the activity and the application. */
    public static void setLanguage(Language language, Activity activity) {
        if (language == null) {
            return;
        }
        remember(activity);
        prefs(activity).edit().putString(KEY_LANGUAGE, language.code).commit();
        apply(activity.getResources(), activity.getResources().getConfiguration(), language);
        Resources appResources = activity.getApplicationContext().getResources();
        apply(appResources, appResources.getConfiguration(), language);
    }

    private static synchronized void remember(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources resources, Configuration base, Language language) {
        Configuration config = new Configuration(base);
        Locale locale = language.getLocale();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        synchronized (LanguageCatalog.class) {
            current = language;
        }
    }
}
