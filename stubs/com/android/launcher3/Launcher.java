/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.android.launcher3.LauncherSettings.Favorites;
import com.android.launcher3.allapps.AllAppsContainerView;
import com.android.launcher3.allapps.AllAppsTransitionController;
import com.android.launcher3.dragndrop.DragLayer;
import com.android.launcher3.model.ModelWriter;
import com.android.launcher3.util.ComponentKeyMapper;
import com.android.launcher3.views.ScrimView;
import com.telmera.WikoAllAppsTransitionController;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The home-screen activity: a drag layer holding the workspace, the hotseat, the scrim and the
 * all-apps sheet. It loads the apps and the placed items, launches apps, and tells its
 * {@link LauncherCallbacks} what happens.
 */
public class Launcher extends BaseDraggingActivity {
    private LauncherCallbacks mLauncherCallbacks;
    private LauncherModel mModel;
    private ModelWriter mModelWriter;
    private SharedPreferences mSharedPrefs;
    private LauncherStateManager mStateManager;
    private AllAppsTransitionController mAllAppsController;

    private DragLayer mDragLayer;
    private Workspace mWorkspace;
    private Hotseat mHotseat;
    private ScrimView mScrimView;
    private AllAppsContainerView mAppsView;

    private final ContentObserver mItemsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (mLauncherCallbacks != null) mLauncherCallbacks.onItemDatabaseIsModified();
        }
    };

    public static Launcher getLauncher(Context context) {
        if (context instanceof Launcher) return (Launcher) context;
        return (Launcher) ((ContextWrapper) context).getBaseContext();
    }

    public boolean setLauncherCallbacks(LauncherCallbacks callbacks) {
        mLauncherCallbacks = callbacks;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherAppState app = LauncherAppState.getInstance(this);
        mSharedPrefs = Utilities.getPrefs(this);
        mModelWriter = new ModelWriter(this);
        mStateManager = new LauncherStateManager(this);

        setupViews();
        setContentView(mDragLayer);
        mAllAppsController = new WikoAllAppsTransitionController(this);
        mAllAppsController.setupViews(mAppsView, mScrimView);
        mStateManager.goToState(LauncherState.NORMAL);

        getContentResolver().registerContentObserver(Favorites.CONTENT_URI, true, mItemsObserver);
        mModel = app.setLauncher(this);
        // In this stub the whole load and bind runs inside this call, so the callbacks' onCreate
        // on the next line runs only after the first bind; Launcher3 loads on a worker thread, so
        // its binds arrive later.
        mModel.startLoader();
        if (mLauncherCallbacks != null) mLauncherCallbacks.onCreate(savedInstanceState);
    }

    private void setupViews() {
        mDragLayer = new DragLayer(this, null);
        mWorkspace = new Workspace(this);
        mHotseat = new Hotseat(this);
        mHotseat.setId(R.id.hotseat);
        mScrimView = new ScrimView(this, null);
        mAppsView = new AllAppsContainerView(this, null);
        mAppsView.setId(R.id.apps_view);

        int hotseatHeight = getDeviceProfile().hotseatBarSizePx;
        FrameLayout.LayoutParams workspaceLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        workspaceLp.bottomMargin = hotseatHeight;
        mDragLayer.addView(mWorkspace, workspaceLp);
        mDragLayer.addView(mHotseat, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, hotseatHeight, Gravity.BOTTOM));
        mDragLayer.addView(mScrimView);
        mDragLayer.addView(mAppsView);
    }

    @Override
    public DragLayer getDragLayer() {
        return mDragLayer;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public Hotseat getHotseat() {
        return mHotseat;
    }

    public AllAppsContainerView getAppsView() {
        return mAppsView;
    }

    /** The search box of all apps. */
    public View getAppSearchContainerLayout() {
        return findViewById(R.id.search_container_all_apps);
    }

    public SharedPreferences getSharedPrefs() {
        return mSharedPrefs;
    }

    public ModelWriter getModelWriter() {
        return mModelWriter;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public LauncherStateManager getStateManager() {
        return mStateManager;
    }

    public AllAppsTransitionController getAllAppsController() {
        return mAllAppsController;
    }

    public boolean isInMultiWindowModeCompat() {
        return isInMultiWindowMode();
    }

    // ----- Binding, called by the model -----

    public void bindAllApplications(ArrayList<AppInfo> apps) {
        mAppsView.getApps().setApps(apps);
        if (mLauncherCallbacks != null) {
            mLauncherCallbacks.bindAllApplications(apps);
            // The apps are loaded: the extension reloads its predictions for the next update.
            mLauncherCallbacks.getPredictedApps(true);
        }
    }

    /** Takes the removed apps out of all apps. */
    public void bindAppInfosRemoved(ArrayList<AppInfo> appInfos) {
        mAppsView.getApps().removeApps(appInfos);
    }

    void clearItems() {
        mWorkspace.removeAllItems();
        mHotseat.getLayout().removeAllItems();
    }

    /** Places the items as icons on the hotseat or on their workspace screen. */
    public void bindItems(List<ItemInfo> items, boolean forceAnimateIcons) {
        for (ItemInfo item : items) {
            // Only ShortcutInfo items become icons in this stub, so folders and widgets are
            // skipped; Launcher3 binds those kinds of items as well.
            if (!(item instanceof ShortcutInfo)) continue;
            ShortcutInfo info = (ShortcutInfo) item;
            BubbleTextView icon = new BubbleTextView(this);
            icon.applyFromShortcutInfo(info);
            icon.setOnClickListener(v -> startActivitySafely(v, new Intent(info.intent), info));
            CellLayout layout;
            if (info.container == Favorites.CONTAINER_HOTSEAT) {
                layout = mHotseat.getLayout();
            } else {
                layout = mWorkspace.getScreenWithId(info.screenId);
                if (layout == null) layout = mWorkspace.insertNewWorkspaceScreen(info.screenId);
            }
            int cellY = info.container == Favorites.CONTAINER_HOTSEAT ? 0 : info.cellY;
            layout.addViewToCellLayout(icon, -1, View.generateViewId(),
                    new CellLayout.LayoutParams(info.cellX, cellY, info.spanX, info.spanY), true);
        }
    }

    public void finishBindingItems() {
        if (mLauncherCallbacks != null) mLauncherCallbacks.finishBindingItems();
    }

    /** Shows the extension's predicted apps at the top of all apps. */
    public void tryAndUpdatePredictedApps() {
        if (mLauncherCallbacks == null) return;
        List<ComponentKeyMapper<AppInfo>> apps = mLauncherCallbacks.getPredictedApps();
        if (apps != null) mAppsView.getApps().setPredictedApps(apps);
    }

    // ----- Activity life cycle, handed on to the callbacks -----

    @Override
    protected void onStart() {
        super.onStart();
        if (mLauncherCallbacks != null) mLauncherCallbacks.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLauncherCallbacks != null) mLauncherCallbacks.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLauncherCallbacks != null) mLauncherCallbacks.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLauncherCallbacks != null) mLauncherCallbacks.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mItemsObserver);
        if (mLauncherCallbacks != null) mLauncherCallbacks.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mLauncherCallbacks != null) mLauncherCallbacks.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mLauncherCallbacks != null) mLauncherCallbacks.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mLauncherCallbacks != null) {
            mLauncherCallbacks.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME)) {
            boolean internalStateHandled = mStateManager.getState() != LauncherState.NORMAL;
            mStateManager.goToState(LauncherState.NORMAL);
            if (mLauncherCallbacks != null) mLauncherCallbacks.onHomeIntent(internalStateHandled);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLauncherCallbacks != null) mLauncherCallbacks.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mLauncherCallbacks != null) mLauncherCallbacks.onDetachedFromWindow();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (mLauncherCallbacks != null) mLauncherCallbacks.onTrimMemory(level);
    }

    @Override
    public void onBackPressed() {
        if (mLauncherCallbacks != null && mLauncherCallbacks.handleBackPressed()) return;
        AbstractFloatingView topView = AbstractFloatingView.getTopOpenView(this);
        if (topView != null) {
            topView.onBackPressed();
        } else if (mStateManager.getState() != LauncherState.NORMAL) {
            mStateManager.goToState(LauncherState.NORMAL);
        }
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        if (mLauncherCallbacks != null) mLauncherCallbacks.dump(prefix, fd, writer, args);
    }
}
