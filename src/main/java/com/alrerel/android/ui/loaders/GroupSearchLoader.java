/*
 * A SearchLoader built with the value 2 whose query does nothing and whose load always returns
 * null.
 */
package com.alrerel.android.ui.loaders;

import android.content.Context;

import com.alrerel.android.model.SearchResult;

import java.util.List;

public class GroupSearchLoader extends SearchLoader {


    public GroupSearchLoader(Context context) {
        super(context, 2);
    }

    @Override
    public List<SearchResult> loadInBackground() {



        return null;
    }

    @Override
    public void query(String term) {

    }
}
