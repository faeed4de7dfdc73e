/*
 * Builds the launcher's default search suggestions on a background thread. It gathers every app
 * model, drops apps that are hidden, excluded from search or rejected by the filter, and sorts the
 * rest by recent launch. If launch history alone fills maxSearchResult slots, only those apps are
 * returned. Otherwise the remaining apps are re-ranked with boosts from two package lists and
 * appended after the history apps. The isHistory flag set during the search is passed to the
 * delegate after the result is delivered.
 */
package com.welrovan.smart.android.search.searcher;

import android.content.ComponentName;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.Stats;
import com.welrovan.smart.android.config.SearchAppFilter;
import com.welrovan.smart.android.diy.ThemeProvider;
import com.welrovan.smart.android.models.AppComparator;
import com.welrovan.smart.android.search.ResultAdapter;
import com.welrovan.smart.android.search.model.AppModel;
import com.welrovan.smart.android.search.model.BaseModel;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.SearchSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class HistorySearcher extends BaseSearcher
{
	/**
	 * Packages here get the largest relevance boost, twice the sample size, which ranks them above
	 * apps found only in the theme's famous-app list.
	 */
	private static final String[] mostUsed = new String[]{
			"com.whatsapp",
			"com.twitter.android",
			"com.instagram.android",
			"com.facebook.katana",
			"com.facebook.orca",
			"com.skype.android.kddi",
			"com.snapchat.android",
			"jp.naver.line.android",
			"com.skype.android.lite",
			"com.skype.android.verizon",
			"com.uc.browser.hd",
			"com.uc.browser.en",
			"com.mxtech.videoplayer.ad",
			"com.bbm",
			"com.viber.voip",
			"com.opera.browser",
			"org.videolan.vlc",
			"com.pinterest"
	};
	/**
	 * Set by doInBackground and read in onPostExecute; it is true only when history apps fill
	 * every result slot.
	 */
	private boolean isHistory = true;
	public HistorySearcher(QueryInterface delegate, ResultAdapter resultAdapter)
	{
		super(delegate, resultAdapter);
	}
	@Override
	protected List<BaseModel> doInBackground(Void... voids)
	{
		final int maxSearchResult = SearchSettings.get().maxSearchResult();
		final Launcher launcher = mDelegate.getLauncher();
		final Stats stats = launcher.getStats();
		final SearchAppFilter filter = new SearchAppFilter();

		final HashSet<ComponentName> excludeApps = new HashSet<>();
		final HashSet<String> excludePackages = new HashSet<>();
		// An excluded component excludes its whole package, so other activities of the same app
		// are dropped as well; strings that don't unflatten to a ComponentName are skipped.
		for (String str : SearchSettings.get().excludeAppInSearch())
		{
			ComponentName cn = ComponentName.unflattenFromString(str);
			if (cn != null)
			{
				excludePackages.add(cn.getPackageName());
				excludeApps.add(cn);
			}
		}

		for (String str : AppSettings.get().getHiddenAppsList())
		{
			ComponentName cn = ComponentName.unflattenFromString(str);
			if (cn != null)
			{
				excludeApps.add(cn);
				excludePackages.add(cn.getPackageName());
			}
		}

		// A copy, so filtering and the later clear() leave the shared model list untouched.
		final List<AppModel> appModels = new ArrayList<>(launcher.getModel().mBgAllAppsList.getAllAppModels());
		final List<AppModel> results = new ArrayList<>();
		for (AppModel app : appModels)
		{
			if (app!=null && app.info!=null && app.info.componentName!=null)
			{
				ComponentName cn = app.info.componentName;
				if (excludePackages.contains(cn.getPackageName()))
					continue;
				if (excludeApps.contains(cn))
					continue;
				if (!filter.shouldShowApp(cn))
					continue;
				app.displayName = app.name;
				results.add(app);
			}
		}
		appModels.clear();

		Collections.sort(results, AppComparator.getAppModelLaunchRecentComparator(stats));
		// Example: history count 3 and maxSearchResult 8 give launchCount 3, so the first three
		// apps by recent launch become history.
		int launchCount = Math.min(stats.getHistoryCount(), maxSearchResult);
		final List<AppModel> dataHistory = new ArrayList<>();
		// The history slice takes at most as many apps as are visible.
		if (launchCount > 0)
		{
			dataHistory.addAll(results.subList(0, Math.min(launchCount, results.size())));
		}

		// Reached only when the history count is at least maxSearchResult and at least that many
		// apps passed filtering.
		if (dataHistory.size() >= maxSearchResult)
		{
			isHistory = true;
			results.clear();
			return new ArrayList<BaseModel>(dataHistory);
		}
		else
		{
			isHistory = false;
			final List<AppModel> dataSample = new ArrayList<>(results.subList(dataHistory.size(), results.size()));
			results.clear();
			List<String> famousApp = ThemeProvider.getFamousApp(launcher);
			List<String> listMostUsed = Arrays.asList(mostUsed);
			// Keep the recent-launch order as base relevance, boosting well-known apps
			int relevance = dataSample.size();
			for (AppModel app : dataSample)
			{
				ComponentName cn = app.info.componentName;
				app.relevance = relevance--;
				if (listMostUsed.contains(cn.getPackageName()))
					app.relevance += dataSample.size() * 2;
				else if (famousApp.contains(cn.getPackageName()))
					app.relevance += dataSample.size();
			}
			// Sorts by descending relevance; Collections.sort is stable, so tied apps keep their
			// launch order.
			Collections.sort(dataSample, (o1, o2) -> Integer.compare(o2.relevance, o1.relevance));
			List<BaseModel> ret = new ArrayList<>(maxSearchResult);
			ret.addAll(dataHistory);

			// Counts the free slots left after the history apps, e.g. 8 minus 3 leaves 5 for
			// sample apps.
			launchCount = maxSearchResult - dataHistory.size();
			if (launchCount > 0)
			{
				ret.addAll(dataSample.subList(0, Math.min(launchCount, dataSample.size())));
			}
			dataSample.clear();
			return ret;
		}
	}

	@Override
	protected void onPostExecute(List<BaseModel> list)
	{
		super.onPostExecute(list);
		// Tells the delegate whether the shown list consists purely of launch history.
		mDelegate.updateHistory(isHistory);
	}
}
