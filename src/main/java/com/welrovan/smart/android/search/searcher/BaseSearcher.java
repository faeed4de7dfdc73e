/*
 * Base for background searches. A subclass finds models in doInBackground, then onPostExecute, on
 * the main thread, replaces the adapter's contents with one Result per model.
 */
package com.welrovan.smart.android.search.searcher;

import android.os.AsyncTask;

import com.welrovan.smart.android.search.ResultAdapter;
import com.welrovan.smart.android.search.model.BaseModel;
import com.welrovan.smart.android.search.result.Result;

import java.util.List;

/** Finds models in the background, then shows them, as Results, in the result list. */
public abstract class BaseSearcher extends AsyncTask<Void, Void, List<BaseModel>> {
    /**
     * Protected so subclasses can reach the launcher and report through updateHistory.
     */
    protected final QueryInterface mDelegate;
    private final ResultAdapter mAdapter;

    public BaseSearcher(QueryInterface delegate, ResultAdapter adapter) {
        mDelegate = delegate;
        mAdapter = adapter;
    }

    @Override
    protected void onPostExecute(List<BaseModel> models) {
        // Clearing first makes each finished search replace the list rather than add to it.
        mAdapter.clear();
        for (BaseModel model : models) {
            mAdapter.add(Result.fromPojo(model));
        }
    }
}
