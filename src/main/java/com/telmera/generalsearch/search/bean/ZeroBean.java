/*
 * Wraps a single Branch local app result, with no type code or other data.
 */
package com.telmera.generalsearch.search.bean;

import io.branch.search.BranchLocalAppResult;

public class ZeroBean extends SearchBaseBean {
    private BranchLocalAppResult mLocalApp;
    public ZeroBean(BranchLocalAppResult app) {
        mLocalApp = app;
    }
    public BranchLocalAppResult getBranchLocalAppResult() {
        return mLocalApp;
    }
}
