/*
 * Indexes the preferences of two settings screens for search by reading their preference XML with
 * a pull parser. Each titled preference that is not a screen becomes a result. Its breadcrumbs are
 * the screen title and, when it sits in a category, that category's title, and its intent opens
 * the screen's activity. The index is built by updateIndexAsync on a background thread or on
 * demand by getIndex, and is held in a shared field.
 */
package com.telmera.settingslibrary.search;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.launcher3.R;
import com.telmera.generalsearch.search.SearchSettingsActivity;
import com.telmera.settings.SettingsActivity;
import com.telmera.settingslibrary.search.indexing.IndexingCallback;
import com.telmera.utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the index of the settings this app holds, from the preference screens of its settings
 * activities: each titled preference, with its screen and category as breadcrumbs.
 */
public class SearchFeatureProvider {
    private static final String TAG = "SearchFeatureProvider";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * Volatile so an index written by the indexing thread is seen by other threads; null means not
     * built yet.
     */
    private volatile List<SearchResult> mIndex;

    /** Builds the index in the background, then tells the callback on the main thread. */
    public void updateIndexAsync(final Context context, final IndexingCallback callback) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            mIndex = buildIndex(appContext);
            // The callback runs on the main thread after the index is stored.
            new Handler(Looper.getMainLooper()).post(callback::onIndexingFinished);
        }, "SettingsIndexing").start();
    }

    /** The index, built now when it is not yet. */
    List<SearchResult> getIndex(Context context) {
        // Read once into a local so the check and the return use the same list.
        List<SearchResult> index = mIndex;
        if (index == null) {
            index = buildIndex(context.getApplicationContext());
            mIndex = index;
        }
        return index;
    }

    private static List<SearchResult> buildIndex(Context context) {
        List<SearchResult> index = new ArrayList<>();
        addScreen(context, index, R.xml.preferences, R.string.settings_title, SettingsActivity.class);
        addScreen(context, index, R.xml.search_preferences, R.string.search_more_setting, SearchSettingsActivity.class);
        // Callers get a list they cannot change.
        return Collections.unmodifiableList(index);
    }

    private static void addScreen(Context context, List<SearchResult> index, int xml, int screenTitle, Class<?> activity) {
        Resources res = context.getResources();
        String screen = res.getString(screenTitle);
        String category = null;
        try (XmlResourceParser parser = res.getXml(xml)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Ending a category clears it, so preferences after it get only the screen
                // breadcrumb.
                if (event == XmlPullParser.END_TAG && "PreferenceCategory".equals(parser.getName())) {
                    category = null;
                }
                if (event != XmlPullParser.START_TAG) continue;
                String title = text(res, parser, "title");
                if ("PreferenceCategory".equals(parser.getName())) {
                    category = title;
                } else if (!"PreferenceScreen".equals(parser.getName()) && !TextUtils.isEmpty(title)) {
                    List<String> breadcrumbs = new ArrayList<>();
                    breadcrumbs.add(screen);
                    if (category != null) breadcrumbs.add(category);
                    // The intent opens the whole settings activity, not the single preference.
                    Intent intent = new Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    index.add(new SearchResult(title, text(res, parser, "summary"), breadcrumbs, intent));
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Cannot index " + screen, e);
        }
    }

    private static String text(Resources res, XmlResourceParser parser, String attribute) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, attribute, 0);
        // A resource reference is resolved to its string, a literal is returned as written, and a
        // missing attribute gives null.
        return id != 0 ? res.getString(id) : parser.getAttributeValue(ANDROID_NS, attribute);
    }
}
