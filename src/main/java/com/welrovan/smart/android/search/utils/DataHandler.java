/*
 * Ranks installed apps against a query by matching the query's code points in order inside each
 * app's normalized name. searchApp normalizes the query and skips apps listed in the
 * search-exclusion or hidden-app settings. It also skips apps that SearchAppFilter rejects and
 * apps with no normalized name. It then scans each remaining name, records the matched runs as
 * highlight ranges, and stores a relevance score on every app it keeps. getCodePoints supplies the
 * code point arrays for both the query and the names, on platform versions with and without
 * String.codePoints.
 */
package com.welrovan.smart.android.search.utils;

import android.content.ComponentName;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.config.SearchAppFilter;
import com.welrovan.smart.android.search.model.AppModel;
import com.welrovan.smart.android.search.normalizer.StringNormalizer;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.SearchSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class DataHandler {
    public final static int TOUCH_DELAY = 120;
    public final static List<String> PROVIDER_NAMES = Arrays.asList("contacts", "settings", "toggles", "search", "phone");

    private static int[] getCodePoints(final String string) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return string.codePoints().toArray();
        } else {
            // On this branch a null string yields an empty array rather than an exception.
            final int length = string == null ? 0 : string.length();
            if (length == 0)
                return new int[0];
            final int[] result = new int[string.codePointCount(0, length)];
            int i = 0, j = 0;
            while (i < length) {
                final int cp = Character.codePointAt(string, i);
                result[j] = cp;
                // Advancing by one code point means a surrogate pair uses two chars but fills one
                // array slot, so j stays equal to the code point count.
                i = string.offsetByCodePoints(i, 1);
                ++j;
            }
            return result;
        }
    }

    public static ArrayList<AppModel> searchApp(String search, Launcher launcher) {

        if (search == null || search.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<AppModel> apps = new ArrayList<>();
        try {
            search = StringNormalizer.normalize(search);
            final HashSet<ComponentName> hidden = new HashSet<>();
            HashSet<String> appPackageNamesHiddenList = new HashSet<>();

            for (String s : SearchSettings.get().excludeAppInSearch()) {
                ComponentName componentName = ComponentName.unflattenFromString(s);
                if (componentName != null) {
                    hidden.add(componentName);
                    appPackageNamesHiddenList.add(componentName.getPackageName());

                }
            }
            for (String s : AppSettings.get().getHiddenAppsList()) {
                ComponentName componentName = ComponentName.unflattenFromString(s);
                if (componentName != null) {
                    hidden.add(componentName);
                    appPackageNamesHiddenList.add(componentName.getPackageName());
                }
            }
            SearchAppFilter filter = new SearchAppFilter();
            // The loop iterates over a copy of the background app list, not the list itself.
            List<AppModel> allAppsCopy = new ArrayList<>(launcher.getModel().mBgAllAppsList.getAllAppModels());

            final int[] searchCodePoints = getCodePoints(search);

            for (AppModel app : allAppsCopy) {
                ComponentName cn = app.info.componentName;
                if (appPackageNamesHiddenList.contains(cn.getPackageName()) || hidden.contains(cn))
                    continue;
                if (!filter.shouldShowApp(cn)) {
                    continue;
                }
                if (app.nameNormalized == null) {
                    Log.e("App.", "app.title" + app.info.title);
                    continue;
                }
                final int[] nameCodePoints = getCodePoints(app.nameNormalized);

                List<Pair<Integer, Integer>> rangeList = new ArrayList<>();
                boolean matching = false;
                int matchStart = 0;
                // i is the current code point index in the name, and j is the index of the next
                // query code point still to be matched.
                int i = 0, j = 0;
                int wordsStart = 0;
                int wordsStartHits = 0;

                for (int cp : nameCodePoints) {

                    // i counts code points in the normalized name, so app.name is read at the char
                    // offset of the same code point.
                    final int offset = app.name.offsetByCodePoints(0, i);
                    // A word starts at index 0, after whitespace, or at an uppercase code point of
                    // the display name; for example, "FooBar" has word starts at F and B.
                    boolean wordStart = i == 0 ||
                            Character.isWhitespace(app.name.codePointBefore(offset)) ||
                            Character.isUpperCase(app.name.codePointAt(offset));

                    if (wordStart) {
                        wordsStart++;
                    }
                    // Matching is greedy. A name code point either consumes the next query code
                    // point or, if a run is open, closes that run with exclusive end i.
                    if (j < searchCodePoints.length && cp == searchCodePoints[j]) {
                        if (!matching) {

                            matching = true;
                            matchStart = i;
                        }
                        if (wordStart) {
                            wordsStartHits++;
                        }
                        j++;
                    } else if (matching) {
                        rangeList.add(Pair.create(matchStart, i));


                        matching = false;
                    }
                    i++;
                }
                // A run still open at the end of the name is closed at the name's length.
                if (matching) {
                    rangeList.add(Pair.create(matchStart, nameCodePoints.length));

                }

                int relevance;
                // Example: the query "fb" against the normalized name "foobar" with the display
                // name "FooBar" gives ranges (0,1) and (3,4). The bias is 0.2+0.8/2=0.6,
                // letterRatio is (int)(2/6*40)=13, and wordStartRatio is 2/2*60=60. That makes the
                // relevance (int)(73*0.6)=43.
                if (j == searchCodePoints.length && !rangeList.isEmpty()) {
                    double bias = 0.2 + 0.8 * (1.0 / rangeList.size());
                    // letterRatio peaks at 40 when the query spans the whole name and
                    // wordStartRatio peaks at 60, so relevance never exceeds 100. Fewer, longer
                    // runs keep the bias closer to 1.
                    int letterRatio = (int) ((double) j / nameCodePoints.length * 40);
                    int wordStartRatio = (int) ((double) wordsStartHits / Math.max(wordsStart, 1) * 60);
                    relevance = (int) ((letterRatio + wordStartRatio) * bias);
                } else {
                    relevance = 0;
                }

                // Integer truncation can still leave a full match at 0, and such apps are not
                // returned.
                if (relevance > 0) {
                    app.relevance = relevance;
                    app.setDisplayNameHighlightRegion(rangeList);
                    apps.add(app);
                }
            }
        } catch (Exception ex) {
            // Stop searching and return the matches found so far
            Log.e("DataHandler", "App search failed", ex);
        }
        return apps;
    }


}
