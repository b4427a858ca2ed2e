/*
 * Drives a unified search panel: it watches the search field, debounces typing through a Handler,
 * and sends each query to installed apps, settings, contacts, files, SMS and, when a Branch
 * instance exists, to Branch suggestions and composite search. Each source stores its results as a
 * list under an integer card type in mCardItemMap through addAndUpdateCardItem, or drops its card
 * through removeCardItem. Both of those notify SearchCardAdapter, which pulls the ordered,
 * divider-separated list from getCardItemList. With an empty query, loadDefaultData fills the
 * default cards and cancelSearch removes the rest. Per-source switches in SearchSettings decide
 * whether a source runs or its card is removed, and slow lookups run in AsyncTasks that cancel
 * their unfinished predecessor first.
 */
package com.telmera.generalsearch.search;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.launcher3.AppInfo;
import com.android.launcher3.ExtendedEditText;
import com.android.launcher3.Launcher;
import com.android.launcher3.Utilities;
import com.android.launcher3.allapps.search.AllAppsSearchBarController;
import com.android.launcher3.allapps.search.DefaultAppSearchAlgorithm;
import com.android.launcher3.allapps.search.SearchAlgorithm;
import com.android.launcher3.util.ComponentKey;
import com.telmera.firebase.FirebaseEvent;
import com.telmera.generalsearch.search.adapter.SearchAdapterItem;
import com.telmera.generalsearch.search.adapter.SearchCardAdapter;
import com.telmera.generalsearch.search.bean.AppBean;
import com.telmera.generalsearch.search.bean.BranchBean;
import com.telmera.generalsearch.search.bean.ContactBean;
import com.telmera.generalsearch.search.bean.FileBean;
import com.telmera.generalsearch.search.bean.MessageBean;
import com.telmera.generalsearch.search.bean.SettingBean;
import com.telmera.generalsearch.search.bean.SuggestionBean;
import com.telmera.generalsearch.search.bean.ZeroBean;
import com.telmera.generalsearch.search.comparator.ComparatorContacts;
import com.telmera.generalsearch.search.factory.AbstractCardItem;
import com.telmera.generalsearch.search.factory.CardFactory;
import com.telmera.generalsearch.search.factory.DividerCardItem;
import com.telmera.generalsearch.search.view.GeneralSearchContainer;
import com.telmera.settingslibrary.overlay.FeatureFactory;
import com.telmera.settingslibrary.search.SearchFeatureProvider;
import com.telmera.settingslibrary.search.SearchResult;
import com.telmera.settingslibrary.search.SearchResultAggregator;
import com.telmera.settingslibrary.search.indexing.IndexingCallback;
import com.telmera.utils.LogUtil;

import io.branch.search.BranchAppResult;
import io.branch.search.BranchAutoSuggestRequest;
import io.branch.search.BranchAutoSuggestResult;
import io.branch.search.BranchAutoSuggestion;
import io.branch.search.BranchCompositeSearchRequest;
import io.branch.search.BranchLinkResult;
import io.branch.search.BranchLocalAppResult;
import io.branch.search.BranchLocalError;
import io.branch.search.BranchLocalLinkResult;
import io.branch.search.BranchLocalSearchResult;
import io.branch.search.BranchQueryHint;
import io.branch.search.BranchQueryHintRequest;
import io.branch.search.BranchQueryHintResult;
import io.branch.search.BranchSearch;
import io.branch.search.BranchSearchError;
import io.branch.search.BranchSearchResult;
import io.branch.search.BranchZeroStateRequest;
import io.branch.search.BranchZeroStateResult;
import io.branch.search.IBranchAutoSuggestEvents;
import io.branch.search.IBranchExclusiveCompositeSearchEvents;
import io.branch.search.IBranchQueryHintEvents;
import io.branch.search.IBranchZeroStateEvents;
import io.branch.search.WordMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the text watcher, editor-action, back-key and focus listener of the panel's input field,
 * and as the callback for settings indexing. All card state lives in mCardItemMap and is read back
 * by the adapter through getCardItemList.
 */
public class GlobalSearchManager implements TextWatcher,
        TextView.OnEditorActionListener,
        ExtendedEditText.OnBackKeyListener,
        View.OnFocusChangeListener,
        IndexingCallback {

    private static final String TAG = "GlobalSearchManager";
    /**
     * Result cap passed to the contact and SMS lookups.
     */
    public static final int SEARCH_LIMIT = 40;
    /**
     * Cap on favorite apps and frequent contacts shown in the empty-query cards. For example, six
     * predicted apps yield four items.
     */
    private static final int COMMON_LIMIT = 4;

    public static final int MAX_BRANCH_PERMISSION_SHOW = 3;
    public static final int MAX_CHILD_LINK = 3;

    protected ExtendedEditText mInput;
    /**
     * Trimmed text of the input, set in afterTextChanged and cleared by resetEdit. Every search
     * reads this field rather than the view's text.
     */
    protected String mQuery;

    private Context mContext;
    private Launcher mLauncher;
    private CardFactory mCardFactory;
    /**
     * Registry of live cards keyed by card type, which is the integer each loader passes in, such
     * as 32 for settings or 4 for contacts. getCardItemList only shows cards present here.
     */
    private Map<Integer, AbstractCardItem> mCardItemMap;

    private SearchCardAdapter mSearchCardAdapter;

    /**
     * Display order of cards when the query is empty: permission prompt, query hints, favorite
     * apps, frequent contacts, then zero-state apps.
     */
    private int[] mDefaultSort;
    /**
     * Order for queries of one to six characters. Branch results (64) come before settings (32)
     * and files (16).
     */
    private int[] mFirstSort;
    /**
     * Order for queries longer than six characters. This matches mFirstSort except that Branch
     * results (64) move after settings and files, just before SMS (8).
     */
    private int[] mSecondSort;

    /**
     * Branch query hints shown as default suggestions
     */
    private ArrayList<BranchQueryHint> mDefaultSuggestions = new ArrayList<>();

    private GeneralSearchContainer mGeneralSearchContainer;

    private SearchFeatureProvider mSearchFeatureProvider;

    //------------------------App search
    /**
     * The search implementation to use.
     */
    protected SearchAlgorithm mSearchAlgorithm;
    //------------------------End App search

    /**
     * Handler that launches the search; delayed messages debounce the user's typing.
     */
    private Handler mResultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Only message 0 is ever posted. Each one runs a full search with the current mQuery,
            // not with the text at the time it was posted.
            if (message.what == 0) {
                launchSearch();
            }
        }
    };

    /**
     * Card titles carry their card type as the view tag. A click on the permission prompt card
     * (2048) dismisses it, and a click on any other card toggles that card's expansion.
     */
    private View.OnClickListener mTitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                // The cast unboxes the tag, so a tag that is not an Integer would throw a
                // ClassCastException.
                int cardType = (int) v.getTag();
                if (cardType == 2048) {
                    removeCardItem(2048);
                } else {
                    updateExpandStatus(cardType);
                }

            }

        }
    };

    private View.OnClickListener mWebClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses mQuery, which is trimmed, so surrounding spaces typed by the user are not sent.
            SearchItemClickHandler.goToWeb(mContext, mQuery);
        }
    };

    public View.OnClickListener getWebClickListener() {
        return mWebClickListener;
    }

    public SearchCardAdapter getSearchCardAdapter() {
        return mSearchCardAdapter;
    }

    //--------------start async task
    private SearchContactAsyncTask mContactTask;
    private SearchFrequentContactAsyncTask mFrequentContactTask;
    private SearchSettingsAsyncTask mSettingTask;
    private SearchFilesAsyncTask mFileAsyncTask;
    private SearchSmsAsyncTask mSmsAsyncTask;
    //--------------end async task


    public GlobalSearchManager(Context context, GeneralSearchContainer container) {
        // Order matters here: the card map and sort arrays must exist before any callback can
        // reach addAndUpdateCardItem or getCardItemList.
        mContext = context;
        mLauncher = Launcher.getLauncher(context);
        mCardFactory = new CardFactory();
        mCardItemMap = new HashMap<>();

        mDefaultSort = new int[]{2048, 1024, 128,
                256, 16384};
        mFirstSort = new int[]{4096, 2, 4,
                64, 32, 16, 8};
        mSecondSort = new int[]{4096, 2, 4,
                32, 16, 64, 8};

        mGeneralSearchContainer = container;
        mSearchFeatureProvider = FeatureFactory.get(mContext).searchFeatureProvider();
        // Starts async indexing of settings with this object as the callback. onIndexingFinished
        // later re-runs a live query if one exists.
        mSearchFeatureProvider.updateIndexAsync(mContext, this);

        mSearchCardAdapter = new SearchCardAdapter(context, this);

        // Attaching this object as all four listeners is what routes typing, the IME search key,
        // back and focus loss into the search flow.
        mInput = mGeneralSearchContainer.getExtendedEditText();
        mInput.addTextChangedListener(this);
        mInput.setOnEditorActionListener(this);
        mInput.setOnBackKeyListener(this);
        mInput.setOnFocusChangeListener(this);

        //----------------------App search
        List<AppInfo> apps = mLauncher.getAppsView().getApps().getApps();
        mSearchAlgorithm = new DefaultAppSearchAlgorithm(apps);
        //----------------------End App search

    }


    /**
     * Accordion behaviour: the clicked card flips its state and every other card collapses, so at
     * most one card is expanded. Clicking an already expanded card collapses all of them.
     */
    private void updateExpandStatus(int cardType) {
        //Update expand status
        for (Map.Entry<Integer, AbstractCardItem> entry : mCardItemMap.entrySet()) {
            AbstractCardItem cardItem = entry.getValue();
            if (entry.getKey() == cardType) {
                cardItem.setExpand(!cardItem.isExpand());
            } else {
                cardItem.setExpand(false);
            }
        }

        mSearchCardAdapter.nofityData();
    }

    /**
     * Creates the card on first use, or refreshes the existing one with the new items. In both
     * cases the title listener is re-attached and the adapter is notified. A new card is stored
     * under the type the created item reports.
     */
    public void addAndUpdateCardItem(int cardType, ArrayList<SearchAdapterItem> searchAdapterItems) {
        AbstractCardItem cardItem = mCardItemMap.get(cardType);
        if (cardItem == null) {
            //Create new card
            cardItem = mCardFactory.createCardItem(mContext, cardType);
            cardItem.initData(searchAdapterItems, mTitleClickListener);
            mCardItemMap.put(cardItem.getType(), cardItem);
        } else {
            //Update card
            cardItem.initData(searchAdapterItems, mTitleClickListener);
        }
        mSearchCardAdapter.nofityData();
    }

    public void removeCardItem(int cardType) {
        mCardItemMap.remove(cardType);
        mSearchCardAdapter.nofityData();
    }

    /**
     * Builds the list the adapter renders. It picks one of the three sort arrays by query length
     * and keeps only cards that exist, hold at least one item and are switched on. Each kept card
     * is preceded by a divider. For example, with an empty query where only cards 128 and 256
     * qualify, the result is divider, 128, divider, 256.
     */
    public ArrayList<AbstractCardItem> getCardItemList() {
        ArrayList<AbstractCardItem> filteredItems = new ArrayList<>();
        if (TextUtils.isEmpty(mQuery)) {
            //default cards when the query is empty
            for (int i = 0; i < mDefaultSort.length; i++) {
                AbstractCardItem abstractCardItem = mCardItemMap.get(mDefaultSort[i]);
                if (abstractCardItem != null && abstractCardItem.getSearchAdapterItems().size() > 0
                        && abstractCardItem.isSwitchOn()) {
                    addAndInsertDivider(filteredItems, abstractCardItem);
                }
            }
        } else if (mQuery.length() <= 6) {
            for (int i = 0; i < mFirstSort.length; i++) {
                AbstractCardItem abstractCardItem = mCardItemMap.get(mFirstSort[i]);
                if (abstractCardItem != null && abstractCardItem.getSearchAdapterItems().size() > 0
                        && abstractCardItem.isSwitchOn()) {
                    addAndInsertDivider(filteredItems, abstractCardItem);
                }
            }
        } else {
            for (int i = 0; i < mSecondSort.length; i++) {
                AbstractCardItem abstractCardItem = mCardItemMap.get(mSecondSort[i]);
                if (abstractCardItem != null && abstractCardItem.getSearchAdapterItems().size() > 0
                        && abstractCardItem.isSwitchOn()) {
                    addAndInsertDivider(filteredItems, abstractCardItem);
                }
            }
        }
        return filteredItems;
    }

    /**
     * Puts a divider before every card, including the first, so n shown cards produce 2n entries.
     */
    private void addAndInsertDivider(ArrayList<AbstractCardItem> filteredItems, AbstractCardItem abstractCardItem) {
        filteredItems.add(new DividerCardItem(mContext));
        filteredItems.add(abstractCardItem);
    }

    @Override
    public boolean onBackKey() {
        if (Utilities.trim(mInput.getEditableText().toString()).isEmpty()) {
            resetEdit();
            return false;
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only the IME search action is handled, and any other action is left to the framework by
        // returning false.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }

        String text = view.getText().toString();
        if (text.isEmpty()) {
            return false;
        }

        // Reuses the web click listener, so pressing search on the keyboard opens a web search for
        // the current mQuery.
        mWebClickListener.onClick(view);
        return true;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            // Losing focus clears the field's focus and hides the soft keyboard.
            hideKeyboard();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The condition holds when text is inserted without replacing any characters, for example
        // when typing into an empty field (count 0, after 1). Each such insertion logs custom
        // event 2.
        if(count == 0 && after > 0) {
            FirebaseEvent.logCustomEvent(2, mContext, null);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming means "  cat " and "cat" produce the same query, and text made only of spaces
        // counts as empty and cancels the search.
        mQuery = s.toString().trim();
        onQueryTextChanged();
    }

    //--------------------------------start search----------------------------
    private void onQueryTextChanged() {
        // An empty query cancels everything and hides the delete button. A non-empty one shows the
        // button and schedules a debounced search.
        if (TextUtils.isEmpty(mQuery)) {
            cancelSearch();
        } else {
            //Show delete view
            mGeneralSearchContainer.getGeneralSearchView().getDeleteEditView().setVisibility(View.VISIBLE);

            if (mResultHandler != null) {
                // On the handler's own thread the message just queued is still pending, so
                // hasMessages is true. Every pending message is then removed and one is re-posted
                // 200 ms later, so each keystroke pushes the search back. For example, typing
                // "abc" quickly runs a single search 200 ms after the "c".
                mResultHandler.sendEmptyMessage(0);
                if (mResultHandler.hasMessages(0)) {
                    // Quit previous calls if we are no longer interested in them.
                    mResultHandler.removeCallbacksAndMessages(null);

                    //launch search after delay (in case of user input)
                    mResultHandler.sendEmptyMessageDelayed(0, 200);
                }
            }
        }
    }

    @Override
    public void onIndexingFinished() {
        // The refresh is skipped while the first-use guide is still pending, and also when there
        // is no live query to refresh.
        if (!SearchSettings.isFirstGuide(mContext)) {
            if (!TextUtils.isEmpty(mQuery)) {
                updateResultWhenSettingsChanged();
            }
        }
    }

    public void updateResultWhenSettingsChanged() {
        // With an empty query the default cards are reloaded first. onQueryTextChanged then calls
        // cancelSearch, which keeps those default cards. With a non-empty query it just
        // re-schedules the debounced search.
        if (TextUtils.isEmpty(mQuery)) {
            loadDefaultData();
        }
        onQueryTextChanged();
    }


    public void launchSearch() {
        // Branch suggestions and composite search are requested only when the Branch SDK instance
        // exists. The five local sources run regardless, and each one checks its own switch.
        if (BranchSearch.getInstance() != null) {
            loadAutoSuggestion(mQuery);
        }
        searchInstallApp(mQuery);
        searchSettings(mQuery);
        searchContacts(mQuery);
        searchFiles(mQuery);
        searchSms(mQuery);
    }

    //--------------------------------end search----------------------------

    public void cancelSearch() {
        //hide delete view
        mGeneralSearchContainer.getGeneralSearchView().getDeleteEditView().setVisibility(View.GONE);

        //cancel feature search
        mAppSearchCb.clearSearchResult();
        mSearchAlgorithm.cancel(true);
        clearSearchResult();

        if (mResultHandler != null) {
            // Without this, a search scheduled just before the field was cleared would still run
            // 200 ms later with a stale or empty query.
            mResultHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Removes every card except the empty-query cards (256, 128, 16384, 1024, 2048) and the
     * suggestion card 4096. The iterator's remove avoids a ConcurrentModificationException while
     * walking the map.
     */
    private void clearSearchResult() {
        Iterator<Map.Entry<Integer, AbstractCardItem>> ite = mCardItemMap.entrySet().iterator();
        while (ite.hasNext()) {
            Integer cardType = ite.next().getKey();
            if (cardType != 256 &&
                    cardType != 128 &&
                    cardType != 16384 &&
                    cardType != 4096 &&
                    cardType != 1024 &&
                    cardType != 2048) {
                ite.remove();
            }
        }

        mSearchCardAdapter.nofityData();

    }

    /**
     * Nulls the handler after clearing its queue. The null checks in onQueryTextChanged and
     * cancelSearch then skip scheduling for the rest of this object's life.
     */
    public void onDestroy() {
        if (mResultHandler != null) {
            mResultHandler.removeCallbacksAndMessages(null);
            mResultHandler = null;
        }
    }

    public void hideKeyboard() {
        mInput.clearFocus();
        mInput.hideKeyboard();
    }

    public void resetEdit() {
        // Clears the field and the cached query together so later reads of mQuery agree with the
        // view.
        mInput.reset();
        mQuery = "";
    }

    /**
     * Fills the empty-query cards. Branch-backed cards load only when the SDK instance exists,
     * while favorite apps and frequent contacts always load or are removed according to their own
     * switches.
     */
    public void loadDefaultData() {
        if (BranchSearch.getInstance() != null) {
            loadDefaultSuggestion();
            loadZeroLink();
        }
        loadFavoriteApps();
        loadFrequentContacts();
    }


    private void loadZeroLink() {
        Log.i(TAG, "loadZeroLink " + SearchSettings.isBranchSwitchState(mContext));
        // With the Branch switch off, the zero-state card is removed instead of requested.
        if (!SearchSettings.isBranchSwitchState(mContext)) {
            removeCardItem(16384);
            return;
        }
        // Request the zero-state apps
        ArrayList<SearchAdapterItem> zeroItems = new ArrayList<>();
        final BranchZeroStateRequest request = BranchZeroStateRequest.create();
        BranchSearch.getInstance().localZeroState(request, new IBranchZeroStateEvents() {
            @Override
            public void onBranchZeroStateResult(BranchZeroStateResult oBranchZeroStateResult) {
                // The list is rebuilt from scratch on each result. A null or empty result still
                // updates card 16384, but with no items, so getCardItemList hides it.
                zeroItems.clear();
                if (oBranchZeroStateResult != null && oBranchZeroStateResult.getResults() != null) {
                    List<BranchLocalAppResult> results = oBranchZeroStateResult.getResults();
                    if (results.size() > 0) {
                        for (BranchLocalAppResult appResult : results) {
                            Log.i(TAG, "local zero name=" + appResult.getAppName() + " packageName=" + appResult.getPackageName());
                            zeroItems.add(new SearchAdapterItem(new ZeroBean(appResult)));
                        }
                    }
                }
                addAndUpdateCardItem(16384, zeroItems);
            }

            @Override
            public void onBranchZeroStateError(BranchLocalError e) {
                Log.e(TAG, "local zero " + e.getMessage());
                // An error leaves the card present but empty, which hides it just like an empty
                // result.
                zeroItems.clear();
                addAndUpdateCardItem(16384, zeroItems);
            }
        });
    }

    /**
     * Loads the Branch permission card and the Branch query hints
     */
    private void loadDefaultSuggestion() {
        int branchPolicyCount = SearchSettings.getBranchPolicyCount(mContext);

        LogUtil.i(TAG, "isBranchSwitchState=" + SearchSettings.isBranchSwitchState(mContext) + " isAllowBranchPolicy=" + SearchSettings.isAllowBranchPolicy(mContext) + " count=" + branchPolicyCount);
        // The permission prompt card shows only when the Branch switch is on, the policy is not
        // yet allowed and it has been shown fewer than 3 times. Each showing increments the stored
        // count, so with counts 0, 1 and 2 it appears, and from the fourth load onward it stays
        // removed.
        if (!SearchSettings.isBranchSwitchState(mContext) || SearchSettings.isAllowBranchPolicy(mContext) || branchPolicyCount >= 3) {
            removeCardItem(2048);
        } else {
            ArrayList<SearchAdapterItem> searchAdapterItems = new ArrayList<>();
            searchAdapterItems.add(new SearchAdapterItem(new SuggestionBean(mContext, "", false, true)));
            addAndUpdateCardItem(2048, searchAdapterItems);
            SearchSettings.setBranchPolicyCount(mContext, branchPolicyCount + 1);
        }

        // The query-hint card follows the Branch switch alone, independent of the permission
        // policy.
        if (!SearchSettings.isBranchSwitchState(mContext)) {
            removeCardItem(1024);
        } else {
            ArrayList<SearchAdapterItem> searchAdapterItems = new ArrayList<>();
            getDefaultSuggestions(searchAdapterItems);
        }
    }

    private void loadAutoSuggestion(String key) {
        ArrayList<SearchAdapterItem> searchAdapterItems = new ArrayList<>();
        // With the Branch switch off, the suggestion card is given an empty list, which
        // getCardItemList skips, rather than being removed.
        if (!SearchSettings.isBranchSwitchState(mContext)) {
            addAndUpdateCardItem(4096, searchAdapterItems);
        } else {
            getAutoSuggestions(searchAdapterItems);
        }
    }

    private void getDefaultSuggestions(ArrayList<SearchAdapterItem> searchAdapterItems) {
        // Registers card 1024 with an empty list before the request, so the card exists while the
        // hints are loading. The callbacks later refill that same list object.
        addAndUpdateCardItem(1024, searchAdapterItems);

        final BranchQueryHintRequest req = BranchQueryHintRequest.create();
        final ArrayList<SearchAdapterItem> finalSearchAdapterItems = searchAdapterItems;
        IBranchQueryHintEvents ev = new IBranchQueryHintEvents() {
            @Override
            public void onBranchQueryHintResult(BranchQueryHintResult oBranchQueryHintResult) {
                // The cached hints in mDefaultSuggestions and the card items are replaced
                // together, so they always describe the same response.
                finalSearchAdapterItems.clear();
                mDefaultSuggestions.clear();
                if (oBranchQueryHintResult != null && oBranchQueryHintResult.getHints() != null) {
                    Log.d(TAG, "QueryHint results: " + oBranchQueryHintResult.getHints().size());
                    List<BranchQueryHint> results = oBranchQueryHintResult.getHints();
                    if (results.size() > 0) {
                        mDefaultSuggestions.addAll(results);
                        for (BranchQueryHint hint : mDefaultSuggestions) {
                            finalSearchAdapterItems.add(new SearchAdapterItem(new SuggestionBean(mContext, hint, false)));
                        }
                    }
                }
                addAndUpdateCardItem(1024, finalSearchAdapterItems);
            }

            @Override
            public void onBranchQueryHintError(BranchSearchError oBranchSearchError) {
                // An error empties both the hint cache and the card, which hides card 1024.
                mDefaultSuggestions.clear();
                finalSearchAdapterItems.clear();
                addAndUpdateCardItem(1024, finalSearchAdapterItems);
                Log.d(TAG, "Error for Branch QueryHint. " + oBranchSearchError.getErrorMsg());
            }
        };

        BranchSearch.getInstance().queryHint(req, ev);
    }

    private void getAutoSuggestions(final ArrayList<SearchAdapterItem> searchAdapterItems) {
        // The first suggestion is the typed query itself, published at once so the card shows
        // something before Branch answers.
        searchAdapterItems.add(new SearchAdapterItem(new SuggestionBean(mContext, mQuery, true, false)));
        addAndUpdateCardItem(4096, searchAdapterItems);

        //Suggestion
        final BranchAutoSuggestRequest suggestRequest = BranchAutoSuggestRequest.create(mQuery);
        IBranchAutoSuggestEvents suggestEvents = new IBranchAutoSuggestEvents() {
            @Override
            public void onBranchAutoSuggestResult(BranchAutoSuggestResult oBranchAutoSuggestResult) {
                // Returned suggestions are appended after the query item. For example, two
                // suggestions give three items in total.
                if (oBranchAutoSuggestResult != null && oBranchAutoSuggestResult.getSuggestions() != null) {
                    Log.d(TAG, "onAutoSuggest: " + oBranchAutoSuggestResult.getSuggestions().toString());
                    List<BranchAutoSuggestion> results = oBranchAutoSuggestResult.getSuggestions();
                    if (results.size() > 0) {
                        for (BranchAutoSuggestion suggest : results) {
                            searchAdapterItems.add(new SearchAdapterItem(new SuggestionBean(mContext, suggest, false)));
                        }
                    }
                }
                // Publishes only if the field still holds the query this request was made for. A
                // response for an older query is not pushed to the card.
                if (!TextUtils.isEmpty(mQuery) && mQuery.equals(suggestRequest.getQuery())) {
                    addAndUpdateCardItem(4096, searchAdapterItems);
                }
            }

            @Override
            public void onBranchAutoSuggestError(BranchSearchError error) {
                // On error, the card falls back to just the typed-query item.
                searchAdapterItems.clear();
                searchAdapterItems.add(new SearchAdapterItem(new SuggestionBean(mContext, mQuery, true, false)));
                addAndUpdateCardItem(4096, searchAdapterItems);
                Log.d(TAG, "Error for Branch AutoSuggest. " + error);
            }
        };
        BranchSearch.getInstance().autoSuggest(suggestRequest, suggestEvents);


        //Search
        final BranchCompositeSearchRequest compositeSearchRequest = BranchCompositeSearchRequest.create(mQuery);
        IBranchExclusiveCompositeSearchEvents compositeSearchEvents = new IBranchExclusiveCompositeSearchEvents() {


            @Override
            public void onBranchLocalSearchComplete(BranchLocalSearchResult localResult) {
                // Each local app adds one app item followed by at most 3 of its deep links. For
                // example, an app with 5 links contributes 4 items, and one with 2 links
                // contributes 3.
                if (localResult != null && localResult.getResults().size() > 0) {
                    ArrayList<SearchAdapterItem> searchAdapterItems = new ArrayList<>();
                    for (BranchLocalAppResult app : localResult.getResults()) {
                        Log.d(TAG, "onLocalAppResults: name=" + app.getAppName() + " packageName=" + app.getPackageName()
                                + " linkSize=" + app.getLinks().size());
                        searchAdapterItems.add(new SearchAdapterItem(new BranchBean(app)));
                        int linkSize = app.getLinks().size();
                        // Caps the link count at 3, the same value as MAX_CHILD_LINK. subList(0,
                        // linkSize) then stays within range even for an app with 0 links.
                        linkSize = linkSize >= 3 ? 3 : linkSize;
                        for (BranchLocalLinkResult deepLink : app.getLinks().subList(0, linkSize)) {
                            searchAdapterItems.add(new SearchAdapterItem(new BranchBean(deepLink)));
                        }
                    }
                    // Results are published only for the current query, but the removal in the
                    // else branch below happens whatever the query is.
                    if (!TextUtils.isEmpty(mQuery) && mQuery.equals(compositeSearchRequest.getLocalRequest().getQuery())) {
                        addAndUpdateCardItem(64, searchAdapterItems);
                    }
                } else {
                    removeCardItem(64);
                }
            }

            @Override
            public void onBranchRemoteSearchComplete(BranchSearchResult oBranchSearchResult, BranchSearchError searchError) {
                // Remote results contribute only deep links, up to 3 per app, with no app header
                // item. Both local and remote callbacks write to card 64, so the list passed last
                // is the one sent to the card.
                if (oBranchSearchResult != null && oBranchSearchResult.getResults().size() > 0) {
                    ArrayList<SearchAdapterItem> searchAdapterItems = new ArrayList<>();
                    for (BranchAppResult app : oBranchSearchResult.getResults()) {
                        Log.d(TAG, "onAppResults: name=" + app.getAppName() + " packageName=" + app.getPackageName()
                                + " linkSize=" + app.getLinks().size());
                        int linkSize = app.getLinks().size();
                        linkSize = linkSize >= 3 ? 3 : linkSize;
                        for (BranchLinkResult deepLink : app.getLinks().subList(0, linkSize)) {
                            searchAdapterItems.add(new SearchAdapterItem(new BranchBean(deepLink)));
                        }
                    }
                    if (!TextUtils.isEmpty(mQuery) && mQuery.equals(compositeSearchRequest.getRemoteRequest().getQuery())) {
                        addAndUpdateCardItem(64, searchAdapterItems);
                    }
                } else {
                    removeCardItem(64);
                }
                // Logged on every remote completion, including successful ones where searchError
                // is passed as given.
                Log.d(TAG, "Error for Branch CompositeSearch. " + searchError);
            }
        };
        BranchSearch.getInstance().compositeSearch(compositeSearchRequest, compositeSearchEvents);
    }

    /**
     * Load favorite apps
     */
    private void loadFavoriteApps() {
        // The favorite-apps switch controls card 128: off removes it, and on fills it from the
        // launcher's predicted apps.
        if (!SearchSettings.getSearchSwitchValueBykey(mContext, "key_fav_app")) {
            removeCardItem(128);
            return;
        } else {
            List<AppInfo> appInfos = mLauncher.getAppsView().getApps().getPredictedApps();
            ArrayList<SearchAdapterItem> appItems = new ArrayList<>();
            for (AppInfo info : appInfos) {
                // The check runs before adding, so at most COMMON_LIMIT (4) items are taken.
                if (appItems.size() >= COMMON_LIMIT) {
                    break;
                }
                appItems.add(new SearchAdapterItem(new AppBean(128, info)));
            }
            LogUtil.i(TAG, "favorite appItems.size=" + appItems.size());
            addAndUpdateCardItem(128, appItems);
        }
    }

    /**
     * Load frequent contacts
     */
    private void loadFrequentContacts() {
        if (!SearchSettings.getSearchSwitchValueBykey(mContext, "key_fre_con")) {
            removeCardItem(256);
        } else {
            // An unfinished earlier task is cancelled so its result cannot overwrite newer data. A
            // cancelled AsyncTask delivers onCancelled instead of onPostExecute.
            if (mFrequentContactTask != null && mFrequentContactTask.getStatus() != AsyncTask.Status.FINISHED) {
                mFrequentContactTask.cancel(true);
                mFrequentContactTask = null;
            }
            mFrequentContactTask = new SearchFrequentContactAsyncTask();
            // The thread pool executor lets this task run in parallel with the other lookups
            // instead of waiting behind them on the serial executor.
            mFrequentContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Loads frequent contacts off the main thread and publishes them to card 256 on the main
     * thread.
     */
    private class SearchFrequentContactAsyncTask extends AsyncTask<Void, Void, ArrayList<ContactBean>> {

        SearchFrequentContactAsyncTask() {

        }

        @Override
        protected ArrayList<ContactBean> doInBackground(Void... voids) {
            return GlobalSearchUtils.searchFrequentContacts(mContext, COMMON_LIMIT);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactBean> items) {
            ArrayList<SearchAdapterItem> searchAdapterItems = new ArrayList<>();
            for (ContactBean contactBean : items) {
                // Re-applies the cap of 4 to the list returned by the lookup before it becomes
                // card items.
                if (searchAdapterItems.size() >= COMMON_LIMIT) {
                    break;
                }
                searchAdapterItems.add(new SearchAdapterItem(contactBean));
            }
            LogUtil.i(TAG, "contactItems.size=" + searchAdapterItems.size());
            addAndUpdateCardItem(256, searchAdapterItems);
        }
    }

    //app search
    private void searchInstallApp(final String input) {
        // Installed apps are searched locally only while the Branch switch is off. Otherwise card
        // 2 is removed.
        if (SearchSettings.getSearchSwitchValueBykey(mContext, "key_install_app") && !SearchSettings.isBranchSwitchState(mContext)) {
            // Cancels any in-flight app search without clearing results before starting the new
            // one.
            mSearchAlgorithm.cancel(false);
            mSearchAlgorithm.doSearch(input, mAppSearchCb);
        } else {
            removeCardItem(2);
        }
    }

    /**
     * Receives app search results: it applies the returned keys as an ordered filter on the
     * launcher's app list, reads the filtered apps back and turns them into card 2 items.
     */
    private AllAppsSearchBarController.Callbacks mAppSearchCb = new AllAppsSearchBarController.Callbacks() {
        @Override
        public void onSearchResult(String query, ArrayList<ComponentKey> apps) {
            // The filter must be set before getFilteredApps is read, because that read returns the
            // list the filter just produced.
            Launcher.getLauncher(mContext).getAppsView().getApps().setOrderedFilter(apps);
            List<AppInfo> appInfos = Launcher.getLauncher(mContext).getAppsView().getApps().getFilteredApps();

            ArrayList<SearchAdapterItem> searchAdapterItems = new ArrayList<>();
            for (AppInfo info : appInfos) {
                searchAdapterItems.add(new SearchAdapterItem(new AppBean(2, info)));
            }
            addAndUpdateCardItem(2, searchAdapterItems);
            mSearchCardAdapter.nofityData();
        }

        @Override
        public void onBranchResult(String query, ArrayList<BranchBean> apps) {
        }

        @Override
        public void onSuggestionResult(String query, ArrayList<SuggestionBean> suggestionBeans) {

        }

        @Override
        public void clearSearchResult() {
            // Passing null removes the ordered filter. cancelSearch relies on this when the query
            // is cleared.
            mLauncher.getAppsView().getApps().setOrderedFilter(null);
        }
    };

    /**
     * Same pattern as the other lookups: the settings switch decides between removing card 32 and
     * restarting the background task.
     */
    private void searchSettings(final String keywords) {
        if (SearchSettings.getSearchSwitchValueBykey(mContext, "key_setting")) {
            if (mSettingTask != null && mSettingTask.getStatus() != AsyncTask.Status.FINISHED) {
                mSettingTask.cancel(true);
                mSettingTask = null;
            }
            mSettingTask = new SearchSettingsAsyncTask(keywords);
            mSettingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            removeCardItem(32);
        }
    }

    /**
     * Fetches settings matches for the given keywords off the main thread. Each SearchResult is
     * wrapped as a SettingBean item there, so onPostExecute only publishes card 32.
     */
    private class SearchSettingsAsyncTask extends AsyncTask<Void, Void, ArrayList<SearchAdapterItem>> {
        private String keywords;

        SearchSettingsAsyncTask(String keywords) {
            this.keywords = keywords;
        }

        @Override
        protected ArrayList<SearchAdapterItem> doInBackground(Void... voids) {
            // Uses the keywords captured at construction, so the task searches the query current
            // when it was created, even if mQuery has changed since.
            List<SearchResult> results = SearchResultAggregator.getInstance().fetchResults(mContext, keywords);
            ArrayList<SearchAdapterItem> settingItems = new ArrayList<>();
            for (SearchResult searchResult : results) {
                SettingBean settingBean = new SettingBean(searchResult);
                settingItems.add(new SearchAdapterItem(settingBean));
            }

            return settingItems;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchAdapterItem> searchAdapterItems) {
            addAndUpdateCardItem(32, searchAdapterItems);
        }
    }

    /**
     * Restarts the contact lookup for the given keywords, or removes card 4 when the contacts
     * switch is off.
     */
    private void searchContacts(final String keywords) {
        if (SearchSettings.getSearchSwitchValueBykey(mContext, "key_con")) {
            if (mContactTask != null && mContactTask.getStatus() != AsyncTask.Status.FINISHED) {
                mContactTask.cancel(true);
                mContactTask = null;
            }
            mContactTask = new SearchContactAsyncTask(keywords);
            mContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            removeCardItem(4);
        }
    }

    /**
     * Restarts the SMS lookup, or removes card 8 when the SMS switch is off.
     */
    private void searchSms(final String keywords) {
        if (SearchSettings.getSearchSwitchValueBykey(mContext, "key_sms")) {
            if (mSmsAsyncTask != null && mSmsAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                mSmsAsyncTask.cancel(true);
                mSmsAsyncTask = null;
            }
            mSmsAsyncTask = new SearchSmsAsyncTask(keywords);
            mSmsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            removeCardItem(8);
        }
    }

    /**
     * Restarts the file lookup, or removes card 16 when the file switch is off. Unlike contacts
     * and SMS, no result limit is passed.
     */
    private void searchFiles(String keywords) {
        if (SearchSettings.getSearchSwitchValueBykey(mContext, "key_file")) {
            if (mFileAsyncTask != null && mFileAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                mFileAsyncTask.cancel(true);
                mFileAsyncTask = null;
            }
            mFileAsyncTask = new SearchFilesAsyncTask(keywords);
            mFileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            removeCardItem(16);
        }
    }

    /**
     * Searches contacts on a background thread with a word matcher and a comparator built from the
     * keywords, capped at SEARCH_LIMIT (40), and publishes the matches to card 4.
     */
    private class SearchContactAsyncTask extends AsyncTask<Void, Void, ArrayList<ContactBean>> {
        private String keywords;
        private WordMatcher mWordMatcher;

        SearchContactAsyncTask(String keywords) {
            this.keywords = keywords;
            // The matcher is built once per task, so each query gets a fresh instance along with
            // its keywords.
            mWordMatcher = new WordMatcher(new WordMatcher.NonLowerCaseSplitter());
        }

        @Override
        protected ArrayList<ContactBean> doInBackground(Void... voids) {
            return GlobalSearchUtils.searchContactsWithKey(mContext, keywords, mWordMatcher, new ComparatorContacts(mContext, keywords), SEARCH_LIMIT);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactBean> items) {
            ArrayList<SearchAdapterItem> searchAdapterItems = new ArrayList<>();
            for (ContactBean contactBean : items) {
                searchAdapterItems.add(new SearchAdapterItem(contactBean));
            }
            addAndUpdateCardItem(4, searchAdapterItems);
        }
    }

    /**
     * Searches messages for the keywords, capped at SEARCH_LIMIT (40), and publishes them to card
     * 8.
     */
    private class SearchSmsAsyncTask extends AsyncTask<Void, Void, ArrayList<MessageBean>> {
        private String keywords;

        SearchSmsAsyncTask(String keywords) {
            this.keywords = keywords;
        }

        @Override
        protected ArrayList<MessageBean> doInBackground(Void... voids) {
            return GlobalSearchUtils.searchSmsWithKey(mContext, keywords, SEARCH_LIMIT);
        }

        @Override
        protected void onPostExecute(ArrayList<MessageBean> items) {
            ArrayList<SearchAdapterItem> searchAdapterItems = new ArrayList<>();
            for (MessageBean contactBean : items) {
                searchAdapterItems.add(new SearchAdapterItem(contactBean));
            }
            addAndUpdateCardItem(8, searchAdapterItems);
        }
    }

    /**
     * Searches files for the keywords on a background thread and publishes each FileBean to card
     * 16. The log line reports 0 when the lookup returns null.
     */
    private class SearchFilesAsyncTask extends AsyncTask<Void, Void, ArrayList<FileBean>> {
        private String keywords;

        SearchFilesAsyncTask(String keywords) {
            this.keywords = keywords;
        }

        @Override
        protected ArrayList<FileBean> doInBackground(Void... voids) {
            return GlobalSearchUtils.searchFilesWithKey(mContext, keywords);
        }

        @Override
        protected void onPostExecute(ArrayList<FileBean> fileBeans) {
            LogUtil.i(TAG, "file onPostExecute:" + (fileBeans == null ? 0 : fileBeans.size()));
            ArrayList<SearchAdapterItem> searchAdapterItems = new ArrayList<>();
            for (FileBean fileBean : fileBeans) {
                searchAdapterItems.add(new SearchAdapterItem(fileBean));
            }
            addAndUpdateCardItem(16, searchAdapterItems);
        }
    }
    

    /**
     * Two-action callback, with turnOn and notNow, that the card views use to report a guide
     * button choice.
     */
    public interface GuideBtnCallback {
        void turnOn();
        void notNow();
    }
}
