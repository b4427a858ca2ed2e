/*
 * Turns a click on a general search result into its action, reading the result's bean from the
 * clicked view's tag. onClick picks the action by bean type: apps start through the launcher,
 * search service results open themselves, contacts, messages, files and settings start viewer
 * activities, and suggestions edit the search field or go to the web. Activities start through
 * start with the new-task flag. A missing handler is logged, except for files, which show a short
 * message.
 */
package com.telmera.generalsearch.search;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.launcher3.AppInfo;
import com.android.launcher3.Launcher;
import com.telmera.WikoLauncherExtension;
import com.telmera.generalsearch.search.bean.AppBean;
import com.telmera.generalsearch.search.bean.BranchBean;
import com.telmera.generalsearch.search.bean.ContactBean;
import com.telmera.generalsearch.search.bean.FileBean;
import com.telmera.generalsearch.search.bean.MessageBean;
import com.telmera.generalsearch.search.bean.SettingBean;
import com.telmera.generalsearch.search.bean.SuggestionBean;
import com.telmera.generalsearch.search.bean.ZeroBean;
import com.telmera.utils.LogUtil;

import io.branch.search.AnalyticsEntity;
import io.branch.search.BranchAutoSuggestion;
import io.branch.search.BranchQueryHint;
import io.branch.search.BranchSearch;

/**
 * Opens what a general search result stands for; the result's bean is the view's tag.
 */
public class SearchItemClickHandler implements View.OnClickListener {
    private static final String TAG = "SearchItemClickHandler";
    /**
     * One shared listener is enough because the handler keeps no per-click state; everything comes
     * from the view and its tag.
     */
    public static final SearchItemClickHandler INSTANCE = new SearchItemClickHandler();

    static final String GOOGLE_SEARCH = "https://www.google.com/search?q=";
    static final String BING_SEARCH = "https://www.bing.com/search?q=";

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        // Only the first matching instanceof branch runs, so this order decides the action for a
        // bean of more than one of these types; a tag of none of them, or null, does nothing.
        Object tag = v.getTag();
        try {
            if (tag instanceof AppBean) {
                AppInfo app = ((AppBean) tag).getAppInfo();
                // Apps go through the launcher's start method with the clicked view, not through
                // start.
                Launcher.getLauncher(context).startActivitySafely(v, app.intent, app);
            } else if (tag instanceof ZeroBean) {
                ((ZeroBean) tag).getBranchLocalAppResult().open(context);
            } else if (tag instanceof BranchBean) {
                openBranchResult(context, (BranchBean) tag);
            } else if (tag instanceof ContactBean) {
                // The contact id is appended to the contacts URI, so id 42 views the contacts URI
                // followed by /42.
                start(context, new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, ((ContactBean) tag).getId())));
            } else if (tag instanceof MessageBean) {
                start(context, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("content://mms-sms/conversations/" + ((MessageBean) tag).getThreadId())));
            } else if (tag instanceof FileBean) {
                openFile(context, (FileBean) tag);
            } else if (tag instanceof SettingBean) {
                start(context, new Intent(((SettingBean) tag).getSearchResult().intent));
            } else if (tag instanceof SuggestionBean) {
                openSuggestion(v, (SuggestionBean) tag);
            }
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "Nothing opens " + tag, e);
        }
    }

    private static void openBranchResult(Context context, BranchBean bean) {
        // The checks run in this order and only the first true one acts; a bean with none of them
        // set does nothing. The permission screen is started for a result with the extension's
        // request code, so the answer comes back to the launcher.
        if (bean.isPermission()) {
            ((Launcher) Launcher.getLauncher(context)).startActivityForResult(
                    new Intent(context, BranchPermissionActivity.class),
                    WikoLauncherExtension.BRANCH_PERMISSION_REQUEST_CODE);
        } else if (bean.isLocalApp()) {
            bean.getBranchLocalAppResult().open(context);
        } else if (bean.isLocalAppLink()) {
            bean.getBranchLocalLinkResult().open(context);
        } else if (bean.isAppLink()) {
            bean.getBranchLinkResult().open(context);
        }
    }

    private static void openFile(Context context, FileBean file) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(file.getUri(), file.getMimeType())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, com.telmera.lib_wizard.R.string.open_file_handler_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A web suggestion searches the typed query on the web; a query hint or an auto-suggestion
     * becomes the query, and the search service is told of the choice.
     */
    private static void openSuggestion(View v, SuggestionBean suggestion) {
        EditText input = searchInput(v.getContext());
        // A web search uses the text typed in the field, not the suggestion's title.
        if (suggestion.isWebSearch()) {
            goToWeb(v.getContext(), input.getText().toString());
            return;
        }
        AnalyticsEntity entity = suggestion.getAnalyticsEntity();
        BranchSearch search = BranchSearch.getInstance();
        // The click is reported only while the search service has an instance.
        if (search != null) {
            if (entity instanceof BranchQueryHint) search.trackClick((BranchQueryHint) entity);
            if (entity instanceof BranchAutoSuggestion) search.trackClick((BranchAutoSuggestion) entity);
        }
        input.setText(suggestion.getTitleName());
        // Moves the cursor to the end of the new text.
        input.setSelection(input.length());
    }

    private static EditText searchInput(Context context) {
        return ((WikoLauncherExtension) Launcher.getLauncher(context)).getGeneralSearchContainer().getExtendedEditText();
    }

    /** Searches the query in the browser, on the engine the settings name. */
    public static void goToWeb(Context context, String query) {
        String engine = SearchSettings.isGoogleWeb(context) ? GOOGLE_SEARCH : BING_SEARCH;
        // Example: the query "  red shoes " is trimmed, encoded to red%20shoes and appended to the
        // chosen engine's prefix.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(engine + Uri.encode(query.trim()))));
    }

    private static void start(Context context, Intent intent) {
        // The new-task flag lets the start work from a context that is not an Activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
