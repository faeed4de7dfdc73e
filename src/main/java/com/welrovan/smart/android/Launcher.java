/*
 * The home screen activity: it sets up the settings and app state singletons, builds the search
 * field, the horizontal recent row and the result list, and links the view model to them. Every
 * text change and every resume call showResults. An empty query starts a HistorySearcher task that
 * fills the result adapter. Any other query goes to the view model, whose callback replaces the
 * list and hides the header. Launching an app records it in Stats, but only when the start
 * succeeds.
 */
package com.welrovan.smart.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.search.ResultAdapter;
import com.welrovan.smart.android.search.searcher.HistorySearcher;
import com.welrovan.smart.android.search.searcher.QueryInterface;
import com.welrovan.smart.android.search.vm.HistoryAppAdapter;
import com.welrovan.smart.android.search.vm.SearchViewModel;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.SearchSettings;

import kotlin.Unit;

/** The home screen: a search field, the recent apps row and the result list. */
public class Launcher extends ComponentActivity implements QueryInterface {
    private LauncherModel mModel;
    private Stats mStats;
    private SearchViewModel mViewModel;
    private EditText mSearchField;
    private TextView mResultHeader;
    private ResultAdapter mResultAdapter;
    private HistorySearcher mHistorySearcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These singletons must exist before anything reads them; showResults calls
        // SearchSettings.get(), and both the text watcher and onResume can trigger it.
        AppSettings.init(this);
        SearchSettings.init(this);
        // Each onCreate replaces the LauncherAppState instance, and with it the icon cache.
        LauncherAppState.init(this);
        mModel = new LauncherModel(this);
        mStats = new Stats(this);
        mViewModel = new SearchViewModel();

        setContentView(R.layout.activity_launcher);
        mSearchField = findViewById(R.id.search_field);
        mResultHeader = findViewById(R.id.result_header);
        final RecyclerView recentApps = findViewById(R.id.recent_apps);
        recentApps.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // The callback is a Kotlin function type, so the lambda must return Unit.INSTANCE. It lets
        // the adapter hide the keyboard.
        final HistoryAppAdapter historyAdapter = new HistoryAppAdapter(this, () -> {
            hideKeyboard();
            return Unit.INSTANCE;
        });
        recentApps.setAdapter(historyAdapter);
        mResultAdapter = new ResultAdapter(this);
        ((ListView) findViewById(R.id.result_list)).setAdapter(mResultAdapter);

        // Each list the view model publishes is handed to the recent row's adapter through setAll.
        mViewModel.getRecentAppList().observe(this, historyAdapter::setAll);
        // The completion callback here does nothing. The loaded data reaches the recent row
        // through the observer above.
        mViewModel.loadAll(this, () -> Unit.INSTANCE);
        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the search, including setText called from code.
                showResults();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // checkIfReload is called before showResults, so the reload check comes first on every
        // return to the screen.
        mViewModel.checkIfReload();
        showResults();
    }

    @Override
    protected void onDestroy() {
        mViewModel.dispose();
        super.onDestroy();
    }

    /** Shows the results of the query in the field, or the history when it is empty. */
    private void showResults() {
        // Cancelling with AsyncTask's cancel means the old task's onPostExecute is not run, so a
        // late history result can't overwrite newer results.
        if (mHistorySearcher != null) {
            mHistorySearcher.cancel(true);
        }
        final String query = mSearchField.getText().toString();
        // A query of only spaces, such as "  ", counts as empty and takes the history path.
        if (query.trim().isEmpty()) {
            // The result callback is ignored here; the list itself is filled by the
            // HistorySearcher below.
            mViewModel.onEmptyHistory(this, SearchSettings.get().maxSearchResult(), found -> Unit.INSTANCE);
            // An AsyncTask can be executed only once, so each call creates a new searcher.
            mHistorySearcher = new HistorySearcher(this, mResultAdapter);
            mHistorySearcher.execute();
        } else {
            // Search results replace the whole list, and the header is hidden. Only updateHistory
            // makes it visible again.
            mViewModel.searchQuery(this, query, results -> {
                mResultHeader.setVisibility(View.GONE);
                mResultAdapter.clear();
                mResultAdapter.addAll(results);
                return Unit.INSTANCE;
            });
        }
    }

    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard using the search field's window token.
        imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
    }

    /** Starts the app and records the launch. */
    public void launchApp(AppInfo info, View view) {
        // This builds the same MAIN/LAUNCHER intent a launcher icon uses, aimed at the exact
        // component. RESET_TASK_IF_NEEDED resets the app's task if needed when it is brought to
        // the front.
        final Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(info.componentName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // A start that fails leaves Stats untouched, so the launch order does not change.
        if (Utilities.startActivitySafely(this, intent)) {
            mStats.recordLaunch(info.componentName);
        }
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public Stats getStats() {
        return mStats;
    }

    @Override
    public Launcher getLauncher() {
        return this;
    }

    @Override
    public void updateHistory(boolean isHistory) {
        // The header text depends on whether launch history alone filled the list.
        mResultHeader.setText(isHistory ? R.string.recent_apps : R.string.suggested_apps);
        mResultHeader.setVisibility(View.VISIBLE);
    }
}
