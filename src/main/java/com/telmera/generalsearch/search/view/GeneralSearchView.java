/*
 * Holds the search result list and two control views inside the search panel. init connects the
 * list to the manager's card adapter and layout manager and sends the delete and settings clicks
 * to the given listener. A touch on the list hides the keyboard.
 */
package com.telmera.generalsearch.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.R;
import com.telmera.generalsearch.search.GlobalSearchManager;

public class GeneralSearchView extends RelativeLayout {
    private RecyclerView mRecycleView;
    private View mDeleteEditView;
    private View mMoreSettingView;
    private PopupWindow mMorePopupWindow;
    public GeneralSearchView(Context context) {
        this(context, null);
    }

    public GeneralSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GeneralSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate () {
        super.onFinishInflate();
    }

    /**
     * Must be called before getDeleteEditView, which returns null until init has run.
     */
    public void init (final GlobalSearchManager globalSearchManager, OnClickListener listener) {
        mRecycleView = findViewById(R.id.search_recycler_view);
        mDeleteEditView = findViewById(R.id.edit_delete);
        mDeleteEditView.setOnClickListener(listener);
        mMoreSettingView = findViewById(R.id.search_more_setting);
        mMoreSettingView.setOnClickListener(listener);
        mRecycleView.setLayoutManager(globalSearchManager.getSearchCardAdapter().getLayoutManager());
        mRecycleView.setAdapter(globalSearchManager.getSearchCardAdapter());
        mRecycleView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The keyboard hides on touch-down and touch-up, and false is returned so the list
                // still scrolls and takes taps.
                if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP){
                    globalSearchManager.hideKeyboard();
                }
                return false;
            }
        });
    }

    public View getDeleteEditView(){
        return mDeleteEditView;
    }
}
