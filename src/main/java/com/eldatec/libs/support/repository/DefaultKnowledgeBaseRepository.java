/*
 * Serves the knowledge base from an ordered list of sources: the downloaded cache first, then the
 * bundled asset. Refresh and clear go to every source. Each read returns the first source that
 * succeeds and logs each failure, so a missing or unreadable cache falls back to the asset.
 */
package com.eldatec.libs.support.repository;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.support.SupportManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DefaultKnowledgeBaseRepository implements KnowledgeBaseRepository {
    private final List<KnowledgeBaseRepository> delegates;

    public DefaultKnowledgeBaseRepository(SupportManager supportManager) {
        delegates = new ArrayList<>();
        // Order matters: reads stop at the first delegate that returns without throwing.
        delegates.add(new CachedKnowledgeBaseRepository(supportManager));
        delegates.add(new AssetKnowledgeBaseRepository(supportManager.getContext()));
    }

    @Override
    public void refreshData(boolean force) {
        Logger.log(this, "Refreshing help data; force=" + force);
        for (KnowledgeBaseRepository delegate : delegates) {
            delegate.refreshData(force);
        }
    }

    @Override
    public void clearCachedData() {
        for (KnowledgeBaseRepository delegate : delegates) {
            delegate.clearCachedData();
        }
    }

    @Override
    public JSONObject getSections() {
        for (KnowledgeBaseRepository delegate : delegates) {
            try {
                // Any exception, including a JSONException for a missing section, moves the read
                // on to the next delegate.
                return delegate.getSections();
            } catch (Exception e) {
                Logger.warn(this, e);
            }
        }
        // Reached only when every delegate threw.
        throw new RuntimeException("No delegate could fulfill the request");
    }

    @Override
    public JSONObject getArticles(String sectionid) {
        for (KnowledgeBaseRepository delegate : delegates) {
            try {
                return delegate.getArticles(sectionid);
            } catch (Exception e) {
                Logger.warn(this, e);
            }
        }
        throw new RuntimeException("No delegate could fulfill the request");
    }
}
