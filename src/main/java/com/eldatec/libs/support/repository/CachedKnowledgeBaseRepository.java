/*
 * Keeps knowledge-base JSON downloaded per language in encrypted files under the app cache
 * directory. refreshData starts at most one background RefreshDataTask at a time. That task tries
 * the locale language and then English. For each language it reuses a cache file less than a day
 * old or downloads a new one, and it records the winning language. getInputStream then decrypts
 * the file for that language so the parent can parse it. clearCachedData removes the parsed
 * content, the preferences and every support cache file.
 */
package com.eldatec.libs.support.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.Localization;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.support.SupportConfig;
import com.eldatec.libs.support.SupportManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

class CachedKnowledgeBaseRepository extends JsonKnowledgeBaseRepository {
    static private final String SHARED_PREFS_NAME = "customer-support";
    static private final String TEMP_FILE = "support-cache-temp.json";
    static private final String CACHE_FILE = "support-cache-%s.json";
    /**
     * Cache files older than this one-day window are downloaded again unless a refresh is forced.
     */
    static private final long UPDATE_TIME_INTERVAL = TimeUnit.DAYS.toMillis(1);

    private final SupportManager supportManager;

    private SharedPreferences sharedPrefs;

    /**
     * Written by the background task and read by the reading thread, hence volatile; it starts as
     * the device language until a refresh picks one.
     */
    private volatile String currentLanguage;
    /**
     * Set under the lock in refreshData and cleared by the worker thread on every exit path of
     * run.
     */
    private volatile boolean refreshing;

    CachedKnowledgeBaseRepository(SupportManager supportManager) {
        this.supportManager = supportManager;
        this.sharedPrefs = supportManager.getContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        this.currentLanguage = Locale.getDefault().getLanguage();
    }

    @Override
    public synchronized void refreshData(boolean force) {
        if (refreshing) {
            Logger.log(this, "Refresh skipped: already refreshing");
            return;
        }
        refreshing = true;
        new Thread(new RefreshDataTask(force)).start();
    }

    @Override
    public void clearCachedData() {
        super.clearCachedData();
        sharedPrefs.edit().clear().apply();
        // The "support-cache" prefix matches both the per-language files and the temp download
        // file.
        for (File cacheFile : supportManager.getContext().getCacheDir().listFiles()) {
            if (cacheFile.getName().startsWith("support-cache")) {
                cacheFile.delete();
                Logger.log(this, "Deleted cache file: %s", cacheFile.getName());
            }
        }
    }

    @Override
    protected InputStream getInputStream() throws FileNotFoundException {
        File cacheFile = getCachedFile(currentLanguage);
        try {
            // The file is decrypted as it is read; the cipher must match the one finalizeDownload
            // used when writing.
            Cipher cipher = com.eldatec.libs.core.Cipher.getCipher(Cipher.DECRYPT_MODE);

            return new CipherInputStream(new FileInputStream(cacheFile), cipher);
        } catch (FileNotFoundException e) {
            Logger.log(this, "Couldn't find cached file at: %s", cacheFile.getAbsolutePath());
            throw e;
        }
    }

    private File getCachedFile(String language) {
        // For language "en" this gives "support-cache-en.json"; Locale.US keeps the formatting the
        // same on every device locale.
        String fileName = String.format(Locale.US, CACHE_FILE, language);

        Context context = supportManager.getContext();
        return new File(context.getCacheDir(), fileName);
    }

    private class RefreshDataTask implements Runnable {
        private final File tempDownloadFile;
        private final boolean force;
        private final Set<String> languageCodes;
        private final AmazonS3Downloader downloader;

        private RefreshDataTask(boolean force) {
            this.force = force;

            // Insertion order sets the try order, and the set drops duplicates, so when the locale
            // language is already "en" only one entry remains.
            languageCodes = new LinkedHashSet<>();
            languageCodes.add(Localization.getLocaleLanguage());
            languageCodes.add(Locale.US.getLanguage());

            Context context = supportManager.getContext();
            tempDownloadFile = new File(context.getCacheDir(), TEMP_FILE);

            SupportConfig config = supportManager.getConfig();
            // The downloader is set up from the support config at the time the task is created, so
            // a later config change affects only later refreshes.
            downloader = new AmazonS3Downloader(supportManager.getContext(), "us-east-1", config.getKbRepo(), config.getKbBucket(), config.getKbAccessKey(), config.getKbSecretKey());
        }

        /**
         * A forced refresh always reports stale. Otherwise a file changed 23 hours ago counts as
         * good and one changed 25 hours ago does not.
         */
        private boolean isCacheGood(String languageCode) {
            boolean isGood = false;
            if (!force) {
                File cacheFile = getCachedFile(languageCode);
                if (cacheFile.exists()) {
                    long fileLastModified = cacheFile.lastModified();
                    long now = System.currentTimeMillis();
                    isGood = now - fileLastModified < UPDATE_TIME_INTERVAL;
                }
            }
            return isGood;
        }

        /**
         * Any failure, in the download or in the encryption step, yields false so run moves to the
         * next language; the temp file is deleted in every case.
         */
        private boolean fetchContent(String languageCode) {
            boolean success = false;
            try {
                downloader.download(languageCode + ".json", tempDownloadFile);
                finalizeDownload(languageCode);
                success = true;
            } catch (Exception e) {
                Logger.warn(this, "Couldn't finalize download for language: " + languageCode, e);
            } finally {
                tempDownloadFile.delete();
            }
            return success;
        }

        /**
         * Copies the plain download into the encrypted cache file, overwriting any older file for
         * that language.
         */
        private void finalizeDownload(String languageCode) throws IOException {
            File cacheFile = getCachedFile(languageCode);
            InputStream input = new FileInputStream(tempDownloadFile);
            try {
                Cipher cipher = com.eldatec.libs.core.Cipher.getCipher(Cipher.ENCRYPT_MODE);
                OutputStream output = new CipherOutputStream(new FileOutputStream(cacheFile), cipher);
                try {
                    byte[] buff = new byte[1024];

                    int bytesRead;
                    while ((bytesRead = input.read(buff)) > 0) {
                        output.write(buff, 0, bytesRead);
                    }
                } finally {
                    // Closing the cipher stream flushes the final cipher block; skipping it would
                    // leave a truncated file.
                    output.close();
                }
            } finally {
                input.close();
            }
        }

        /**
         * The first language with a fresh cache or a successful download wins and becomes
         * currentLanguage; later languages are not tried.
         */
        @Override
        public void run() {
            Logger.log(this, "Checking help data for languages: %s", languageCodes);

            for (String languageCode : languageCodes) {
                if (isCacheGood(languageCode)) {
                    Logger.log(this, "Using cached help data for language: %s", languageCode);
                    currentLanguage = languageCode;
                    refreshing = false;
                    return;
                }
                if (fetchContent(languageCode)) {
                    Logger.log(this, "Using downloaded content for language: " + languageCode);
                    currentLanguage = languageCode;
                    refreshing = false;
                    return;
                }
                Logger.warn(this, "Error while downloading content for language: " + languageCode);
            }
            // All languages failed; allow a later refresh to try again.
            refreshing = false;
        }
    }
}
