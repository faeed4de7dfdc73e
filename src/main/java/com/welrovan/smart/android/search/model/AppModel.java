package com.welrovan.smart.android.search.model;

import android.util.Pair;

import com.welrovan.smart.android.AppInfo;

import java.util.List;

public class AppModel extends BaseModel {
    public final AppInfo info;

    public AppModel(AppInfo info) {
        super("app://" + info.componentName.flattenToString(), info.title.toString());
        this.info = info;
    }

    /**
     * Marks the given ranges of code points of the name in braces in the display name, e.g.
     * [(0, 2)] on "Chrome" gives "{Ch}rome". Each range is a start and an end, the end excluded.
     */
    public void setDisplayNameHighlightRegion(List<Pair<Integer, Integer>> regions) {
        final StringBuilder builder = new StringBuilder();
        // i counts code points and offset counts chars, so ranges stay aligned past surrogate
        // pairs such as emoji.
        for (int offset = 0, i = 0; offset < name.length(); i++) {
            final int codePoint = name.codePointAt(offset);
            for (Pair<Integer, Integer> region : regions) {
                // Several ranges may open or close at the same code point; each adds its own
                // brace.
                if (region.first == i) builder.append('{');
            }
            builder.appendCodePoint(codePoint);
            for (Pair<Integer, Integer> region : regions) {
                if (region.second == i + 1) builder.append('}');
            }
            offset += Character.charCount(codePoint);
        }
        displayName = builder.toString();
    }
}
