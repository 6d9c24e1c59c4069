/*
 * Base for sources that deliver the knowledge base as a single JSON object read from a stream
 * supplied by a subclass. The first read parses the whole stream, and the parsed object is kept
 * for later calls until clearCachedData discards it. Sections are the top-level object, and each
 * section's articles sit under its "articles" key.
 */
package com.eldatec.libs.support.repository;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonKnowledgeBaseRepository implements KnowledgeBaseRepository {
    private static final String LOG_TAG = JsonKnowledgeBaseRepository.class.getSimpleName();

    /**
     * Null until the first successful read; a failed read leaves it null, so the next call tries
     * the stream again.
     */
    private JSONObject content;

    /**
     * Synchronized so concurrent first reads parse the stream only once.
     */
    private synchronized JSONObject getContent() throws IOException, JSONException {
        if (content == null) {
            Log.v(LOG_TAG, "Loading content from stream");

            InputStream stream = getInputStream();
            StringBuilder textBuilder = new StringBuilder();
            try {
                Reader reader = new InputStreamReader(stream);
                int c;
                char[] buffer = new char[1024];
                // The reader is drained until it returns -1, and the stream is closed even if
                // reading fails.
                while ((c = reader.read(buffer)) >= 0) {
                    textBuilder.append(buffer, 0, c);
                }
            } finally {
                stream.close();
            }
            try {
                content = new JSONObject(textBuilder.toString());
                Log.v(LOG_TAG, "Loading completed");
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Invalid JSON content", e);
                throw e;
            }
        }
        return content;
    }

    /**
     * The next read reopens the stream, for example to pick up a newly downloaded cache file.
     */
    public void clearCachedData() {
        content = null;
    }

    public JSONObject getSections() throws IOException, JSONException {
        return getContent();
    }

    public JSONObject getArticles(String sectionId) throws IOException, JSONException {
        // Throws JSONException if the section id is absent or the section has no "articles"
        // object.
        return getContent().getJSONObject(sectionId).getJSONObject("articles");
    }

    protected abstract InputStream getInputStream() throws IOException;
}
