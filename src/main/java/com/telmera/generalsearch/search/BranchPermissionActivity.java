package com.telmera.generalsearch.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.launcher3.R;

/**
 * Asks for consent to personalised results of the search service. Agreeing records the consent
 * and answers {@link Activity#RESULT_FIRST_USER}; declining records the refusal.
 */
public class BranchPermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_permission);
        findViewById(R.id.branch_permission_accept).setOnClickListener(this::onAccept);
        findViewById(R.id.branch_permission_decline).setOnClickListener(this::onDecline);
    }

    private void onAccept(View v) {
        SearchSettings.setAllowBranchPolicy(this, true);
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void onDecline(View v) {
        SearchSettings.setAllowBranchPolicy(this, false);
        setResult(RESULT_CANCELED);
        finish();
    }
}
