package com.alrerel.android.ui.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.alrerel.android.model.SearchResult;

import java.util.List;

/**
 * Base of the list search loaders. They are driven by hand, not by a LoaderManager: the screen
 * registers its listener, and each query() stores the text and starts a load.
 */
public abstract class SearchLoader extends AsyncTaskLoader<List<SearchResult>> {

    protected String query;

    /**
     * The type (1 conversations, 2 groups, 3 contacts, 4 secret conversations) names the search;
     * the screen registers its listener under it.
     */
    public SearchLoader(Context context, int type) {
        super(context);
    }

    public abstract void query(String query);
}
