/*
 * Setting Japanese on one activity changes that activity's locale at once. A later activity gets
 * the same language from applyLanguage, which reads the stored choice. Language.fromIndex maps
 * indices outside the known range, such as -1 or 99, to English.
 */
package com.dorrevo.bikerace.localization;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageCatalogTest {

    @Test
    public void chosenLanguageIsKeptAndAppliedToTheNextScreen() {
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        LanguageCatalog.setLanguage(LanguageCatalog.Language.JAPANESE, first);
        assertEquals("ja", first.getResources().getConfiguration().locale.getLanguage());

        // Created after the choice, so its locale comes only from applyLanguage reading what
        // setLanguage stored.
        Activity next = Robolectric.buildActivity(Activity.class).create().get();
        LanguageCatalog.applyLanguage(next);
        assertEquals(LanguageCatalog.Language.JAPANESE, LanguageCatalog.getStoredLanguage());
        assertEquals(LanguageCatalog.Language.JAPANESE, LanguageCatalog.getCurrentLanguage());
        assertEquals("ja", next.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void unknownLanguageIndexMeansEnglish() {
        // Both an index below zero and one far past the end fall back to English rather than
        // failing.
        assertEquals(LanguageCatalog.Language.ENGLISH, LanguageCatalog.Language.fromIndex(-1));
        assertEquals(LanguageCatalog.Language.ENGLISH, LanguageCatalog.Language.fromIndex(99));
        assertEquals(LanguageCatalog.Language.JAPANESE, LanguageCatalog.Language.fromIndex(1));
    }
}
