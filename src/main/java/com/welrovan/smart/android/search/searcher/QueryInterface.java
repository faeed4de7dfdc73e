package com.welrovan.smart.android.search.searcher;

import com.welrovan.smart.android.Launcher;

public interface QueryInterface {
    /**
     * The launcher behind this query; Launcher returns itself.
     */
    Launcher getLauncher();

    /** Called when the history list is shown: isHistory is true when launch history alone filled it. */
    void updateHistory(boolean isHistory);
}
