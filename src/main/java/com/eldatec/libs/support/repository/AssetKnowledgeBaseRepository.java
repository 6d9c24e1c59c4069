/*
 * Reads knowledge-base JSON bundled in the app's assets as support-local.json; the parent class
 * parses it once and keeps the result.
 */
package com.eldatec.libs.support.repository;

import android.content.Context;

import com.eldatec.libs.core.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class AssetKnowledgeBaseRepository extends JsonKnowledgeBaseRepository {
    static private final String ASSET_FILE = "support-local.json";

    private final Context context;

    AssetKnowledgeBaseRepository(Context context) {
        this.context = context;
    }

    /**
     * The bundled asset never changes, so nothing is fetched; parsed content stays held by the
     * parent until clearCachedData.
     */
    @Override
    public void refreshData(boolean force) {
        // Asset doesn't need to refresh itself.
    }

    @Override
    protected InputStream getInputStream() throws IOException {
        try {
            return context.getAssets().open(ASSET_FILE);
        } catch (FileNotFoundException e) {
            Logger.warn(this, "Couldn't find asset file named: %s", ASSET_FILE);
            throw e;
        }
    }
}
