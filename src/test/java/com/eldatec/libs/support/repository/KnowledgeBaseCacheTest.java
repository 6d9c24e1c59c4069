/*
 * Each test gets a fresh SupportManager from the shared setup, talking to a local knowledge base
 * server started once per JVM. CachedKnowledgeBaseRepository downloads in the background into a
 * per-language file in the app cache directory, so the test first waits for that file. It then
 * checks the raw bytes, reads sections and articles back, reads the same file through a second
 * repository, and clears it.
 */
package com.eldatec.libs.support.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dorrevo.bikerace.Await;
import com.eldatec.libs.support.SupportManager;
import com.eldatec.libs.support.SupportTestSetup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import servers.SupportKbServer;

/**
 * The help desk's knowledge base: downloaded from the store (signed request), kept encrypted in
 * the cache, read back, and gone after clearing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KnowledgeBaseCacheTest {
    private Context context;
    private SupportManager supportManager;

    @BeforeClass
    public static void startServer() throws Exception {
        try {
            SupportKbServer.start(SupportKbServer.PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test in this JVM
        }
    }

    /**
     * This runs before every test, so each test builds its own manager while the server stays up.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        supportManager = SupportTestSetup.builder(context).build();
    }

    private static File cacheFile(Context context) {
        // The name is fixed here, so a change to the repository's file naming breaks this helper;
        // the -en suffix matches Robolectric's default English locale.
        return new File(context.getCacheDir(), "support-cache-en.json");
    }

    @Test
    public void downloadedBaseIsCachedEncryptedAndReadBack() throws Exception {
        CachedKnowledgeBaseRepository repository = new CachedKnowledgeBaseRepository(supportManager);
        // The download is asynchronous, which is why the test waits for the file below.
        repository.refreshData(true);
        File cache = cacheFile(context);
        Await.offLooper(10000, cache::exists);
        // The file can exist before its write is finished, so a short pause comes before its bytes
        // are read.
        Thread.sleep(300);
        assertTrue("cache written", cache.exists());
        // ISO-8859-1 maps every byte to one char, so encrypted bytes decode without errors and
        // contains() works as a plain byte search.
        String raw = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse("cache is encrypted", raw.contains("Getting started"));

        JSONObject sections = repository.getSections();
        assertEquals("Getting started", sections.getJSONObject("getting_started").getString("name"));
        JSONObject articles = repository.getArticles("purchases");
        assertEquals("How do I restore purchases?", articles.getJSONObject("restore").getString("name"));

        // a fresh repository reads the same cache
        CachedKnowledgeBaseRepository again = new CachedKnowledgeBaseRepository(supportManager);
        // The count must equal the number of sections the test server serves.
        assertEquals(2, again.getSections().length());

        // After clearing, the file is gone and getSections throws FileNotFoundException instead of
        // returning empty data.
        again.clearCachedData();
        assertFalse(cache.exists());
        try {
            again.getSections();
            fail("nothing cached any more");
        } catch (FileNotFoundException expected) {
            // the default repository falls back to the bundled asset then
        }
    }
}
