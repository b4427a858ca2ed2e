package com.telmera.settingslibrary.search.indexing;

/**
 * Told when the settings search index is ready.
 */
public interface IndexingCallback {
    void onIndexingFinished();
}
