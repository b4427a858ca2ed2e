/*
 * Holds one result from the Branch search library, tagged by a type code that the chosen
 * constructor sets. Each constructor fills at most one payload field, so only the getter matching
 * the type returns non-null. The no-argument constructor makes a permission entry with no payload.
 * Callers use the is-methods to check the kind before reading a payload.
 */
package com.telmera.generalsearch.search.bean;

import io.branch.search.BranchAppResult;
import io.branch.search.BranchLinkResult;
import io.branch.search.BranchLocalAppResult;
import io.branch.search.BranchLocalLinkResult;

/**
 * Branch Bean
 */
public class BranchBean extends SearchBaseBean {
    private int type = 0;
    private BranchLocalAppResult mLocalApp;
    private BranchLocalLinkResult mLocalAppLink;
    private BranchLinkResult mAppLink;
    /**
     * Divider flag set by the caller after construction; false by default.
     */
    private boolean mShowDivider;
    private static final int TYPE_LOCAL_APP = 0;
    private static final int TYPE_LOCAL_LINK = 1;
    private static final int TYPE_APP_LINK = 2;
    private static final int TYPE_PERMISSION = 3;
    /**
     * Set only through the two-argument local-app constructor; false for every other kind.
     */
    private boolean mNoLink;
    public boolean isPermission() {
        return type == TYPE_PERMISSION;
    }
    public boolean isNoLink() {
        return mNoLink;
    }
    public BranchBean(BranchLocalLinkResult link) {
        type = TYPE_LOCAL_LINK;
        mLocalAppLink = link;
    }

    public BranchBean(BranchLocalAppResult app) {
        type = TYPE_LOCAL_APP;
        mLocalApp = app;
    }

    public BranchBean(BranchLocalAppResult app, boolean noLink) {
        type = TYPE_LOCAL_APP;
        mLocalApp = app;
        mNoLink = noLink;
    }


    public BranchBean() {
        type = TYPE_PERMISSION;
    }

    public BranchBean(BranchLinkResult link) {
        type = TYPE_APP_LINK;
        mAppLink = link;
    }

    public BranchLinkResult getBranchLinkResult() {
        return mAppLink;
    }
    public BranchLocalAppResult getBranchLocalAppResult() {
        return mLocalApp;
    }
    public BranchLocalLinkResult getBranchLocalLinkResult() {
        return mLocalAppLink;
    }

    public boolean isShowDivider() {
        return mShowDivider;
    }

    public void setShowDivider(boolean showDivider) {
        this.mShowDivider = showDivider;
    }

    /**
     * Only app-link beans carry a parent group; every other kind returns null here.
     */
    public BranchAppResult getBranchParentResult() {
        if (mAppLink != null) {
            return mAppLink.getParentAppGroup();
        }
        return null;
    }
    public boolean isLocalApp() {
        return type == TYPE_LOCAL_APP;
    }
    public boolean isLocalAppLink() {
        return type == TYPE_LOCAL_LINK;
    }
    public boolean isAppLink() {
        return type == TYPE_APP_LINK;
    }
}
