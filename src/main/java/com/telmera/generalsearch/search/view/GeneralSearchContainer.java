/*
 * A full-screen search panel that floats over the launcher. handleOpen adds it to the activity's
 * drag layer and checkShowGuide then shows either the guide pages or the search view. The guide
 * reports the user's choice through turnOn or notNow, and both of those record settings and run
 * checkShowGuide again. handleClose removes the panel and resets the search state. The panel
 * watches touches through a GestureDetector so that an upward fling can close it, and
 * mEnterSettings remembers whether the settings screen was opened so that results are refreshed
 * once on return.
 */
package com.telmera.generalsearch.search.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.AbstractFloatingView;
import com.android.launcher3.BaseDraggingActivity;
import com.android.launcher3.ExtendedEditText;
import com.android.launcher3.Insettable;
import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.android.launcher3.dragndrop.DragLayer;
import com.android.launcher3.util.Themes;
import com.android.launcher3.views.BaseDragLayer;
import com.telmera.WikoLauncherExtension;
import com.telmera.generalsearch.search.BranchEventTrack;
import com.telmera.generalsearch.search.GlobalSearchManager;
import com.telmera.generalsearch.search.SearchSettings;
import com.telmera.generalsearch.search.SearchSettingsActivity;

public class GeneralSearchContainer extends AbstractFloatingView implements Insettable,
        View.OnClickListener, GlobalSearchManager.GuideBtnCallback, GestureDetector.OnGestureListener {
    private static final String TAG = "GeneralSearchContainer";
    private static final int FLING_MIN_DISTANCE = 130;
    private static final int FLING_MIN_VELOCITY = -1200;
    private GeneralSearchView mGeneralSearchView;
    private GeneralSearchGuide mGeneralSearchGuide;
    private ExtendedEditText mExtendedEditText;
    private GlobalSearchManager mGlobalSearchManager;
    private GestureDetector mGestureDetector;
    private boolean mEnterSettings = false;
    public GeneralSearchContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GeneralSearchContainer(Context context) {
        this(context, null);
    }

    public GeneralSearchContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected boolean isOfType(int i) {
        // Matches any type mask with the 0x400 bit set, e.g. 0x401 matches and 0x001 does not.
        return (i & 0x400) != 0;
    }

    @Override
    public boolean onControllerInterceptTouchEvent(MotionEvent ev) {
        // Every touch is fed to the detector so onFling can see it, but false is returned so the
        // touch still reaches the child views.
        mGestureDetector.onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onControllerTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The manager is built before GeneralSearchView.init because init takes the manager's card
        // adapter and layout manager.
        mGestureDetector = new GestureDetector(getContext(), this);
        mGeneralSearchView = findViewById(R.id.search_view);
        mGeneralSearchGuide = findViewById(R.id.search_guide_view);
        mGeneralSearchGuide.setGuideBtnCallback(this);
        mExtendedEditText = findViewById(R.id.search_edit_text);
        mGlobalSearchManager = new GlobalSearchManager(getContext(),this);
        mGeneralSearchView.init(mGlobalSearchManager, this);
    }

    public ExtendedEditText getExtendedEditText () {
        return mExtendedEditText;
    }

    public void showBranchGuide(){
        mGeneralSearchGuide.initPagerData(true);
        mGeneralSearchView.setVisibility(View.INVISIBLE);
        mGeneralSearchGuide.setVisibility(View.VISIBLE);
    }

    @Override
    public void setInsets (Rect insets) {
        // Only the bottom padding changes, to the bottom inset, so the last results can scroll
        // clear of the bottom system inset; the other padding is kept.
        RecyclerView recyclerView = findViewById(R.id.search_recycler_view);
        recyclerView.setPadding(recyclerView.getPaddingStart(),
                recyclerView.getPaddingTop(), recyclerView.getPaddingEnd(),
                insets.bottom);
    }

    @Override
    protected void handleClose (boolean animate) {
        // The same updateUiState slot that handleOpen sets is set back to 0 here.
        mIsOpen = false;
        BaseDraggingActivity.fromContext(getContext()).getSystemUiController()
                .updateUiState(5, 0);
        DragLayer dragLayer = (DragLayer) getParent();
        // A null parent means the panel is already detached, so nothing is removed.
        if (dragLayer != null) {
            dragLayer.removeView(this);
        }
        mEnterSettings = false;
        // The edit text and any running search are cleared so the next open starts empty.
        mGlobalSearchManager.resetEdit();
        mGlobalSearchManager.cancelSearch();
        clearFocus();
    }

    public void handleOpen () {
        // Opening only when detached makes a second call while open do nothing, so the view is
        // never added twice.
        if (getParent() == null) {
            mEnterSettings = false;
            mIsOpen = true;
            boolean isMainColorDark =
                    Themes.getAttrBoolean(getContext(), R.attr.isMainColorDark);
            BaseDraggingActivity.fromContext(getContext()).getSystemUiController()
                    .updateUiState(5, !isMainColorDark);
            BaseDragLayer.LayoutParams lp =
                    new BaseDragLayer.LayoutParams(BaseDragLayer.LayoutParams.MATCH_PARENT,
                            BaseDragLayer.LayoutParams.MATCH_PARENT);
            // ignoreInsets lets the panel fill the whole drag layer; setInsets then pads the
            // result list by hand.
            lp.ignoreInsets = true;
            BaseDraggingActivity.fromContext(getContext()).getDragLayer().addView(this, lp);
            checkShowGuide();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the learn-more page if it is showing and leaves the panel open; any
        // other case closes the panel. True is always returned, so back is always consumed.
        if(mIsOpen){
            if (mGeneralSearchGuide.isLearnMoreVisible()) {
                mGeneralSearchGuide.resetLearnMore();
            }else {
                super.onBackPressed();
            }
        }else {
            super.onBackPressed();
        }
        return true;
    }

    private void checkShowGuide(){
        if(SearchSettings.isFirstGuide(getContext())){
            mGeneralSearchGuide.initPagerData(false);
            mGeneralSearchView.setVisibility(View.INVISIBLE);
            mGeneralSearchGuide.setVisibility(View.VISIBLE);
        }else {
            mEnterSettings = false;
            mGeneralSearchView.setVisibility(View.VISIBLE);
            mGeneralSearchGuide.setVisibility(View.GONE);
            // Default data is loaded and the keyboard shown only when the launcher's
            // search-permission check passes; otherwise the search view shows without them.
            if(((WikoLauncherExtension) Launcher.getLauncher(getContext())).checkSearchPermission()) {
                startLoadDefaultData(0);
            }
        }
    }

    public void startLoadDefaultData(long delay) {
        mGlobalSearchManager.loadDefaultData();
        BranchEventTrack.customTrack("ENTER_ZS", "DRAWER");
        BranchEventTrack.customTrack("ENTER_ZS", "SWIPE_DOWN");
        // The keyboard request is posted to the view's queue, so even a delay of 0 runs after the
        // current work.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mExtendedEditText.showKeyboard();
            }
        }, delay);
    }

    public void updateResultWhenSettingsChanged(){
        // The flag is cleared before refreshing, so several calls after one settings visit refresh
        // only once.
        if(mEnterSettings){
            mEnterSettings = false;
            mGlobalSearchManager.updateResultWhenSettingsChanged();
        }
    }

    @Override
    public void turnOn() {
        SearchSettings.setFirstGuide(getContext(),true);
        SearchSettings.setAllowBranchPolicy(getContext(),true);
        // Unlike notNow, this path also stores a policy count of 3.
        SearchSettings.setBranchPolicyCount(getContext(),3);
        checkShowGuide();
    }

    @Override
    public void notNow() {
        SearchSettings.setFirstGuide(getContext(),true);
        SearchSettings.setAllowBranchPolicy(getContext(),false);
        checkShowGuide();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The delete button clears the query and cancels any pending search.
            case R.id.edit_delete:
                mGlobalSearchManager.resetEdit();
                mGlobalSearchManager.cancelSearch();
                break;
            case R.id.search_more_setting:
                // Setting the flag before leaving lets updateResultWhenSettingsChanged refresh the
                // results on return.
                mEnterSettings = true;
                mExtendedEditText.hideKeyboard();
                getContext().startActivity(new Intent(getContext(),
                        SearchSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
        }
    }

    @Override
    public void logActionCommand(int command) {

    }

    public GeneralSearchView getGeneralSearchView(){
        return mGeneralSearchView;
    }

    public GlobalSearchManager getGlobalSearchManager () {
        return mGlobalSearchManager;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Only onFling acts on gestures; the other callbacks do nothing and return false.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The finger must move up by more than 130 px at an upward speed beyond 1200 px/s, e.g. y
        // 900 to 700 (200 > 130) at velocityY -1500 (< -1200).
        if (null != e1 && null != e2
                && (e1.getY() - e2.getY() > FLING_MIN_DISTANCE)
                && velocityY < FLING_MIN_VELOCITY) {
            // The panel closes only when the query is empty, so a fling never throws away typed
            // text.
            if(null != mExtendedEditText && mExtendedEditText.getText().length() == 0){
                handleClose(true);
            }
        }
        // False leaves the fling unconsumed.
        return false;
    }
}
