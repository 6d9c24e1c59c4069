/*
 * Contract for knowledge-base sources: refresh and clear cached content, and return all sections
 * or one section's articles as JSON.
 */
package com.eldatec.libs.support.repository;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface KnowledgeBaseRepository {
    void refreshData(boolean force);
    void clearCachedData();
    JSONObject getSections() throws IOException, JSONException;
    JSONObject getArticles(String sectionId) throws IOException, JSONException;
}
