package com.eldatec.libs.core;

import java.util.Locale;

/** The device's language, as the libraries pick their per-language content. */
public final class Localization {
    private Localization() {
    }

    public static String getLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
