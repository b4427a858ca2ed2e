/*
 * A paged onboarding guide with a dot indicator and two buttons, shown by the search panel before
 * search is used. initPagerData rebuilds the pages on each call. With isAddBranch2 true it shows a
 * single page with both buttons and no dots. Otherwise it shows two pages, plus a third when the
 * policy is not yet allowed, with one dot per page and a listener that slides the highlighted dot
 * and switches the button labels. Button presses go to the GuideBtnCallback set by
 * setGuideBtnCallback. A tap on the third page's second body text swaps the pager for a learn-more
 * layout, which resetLearnMore undoes.
 */
package com.telmera.generalsearch.search.view;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.android.launcher3.dragndrop.DragLayer;
import com.android.launcher3.util.Themes;
import com.telmera.generalsearch.search.GlobalSearchManager;
import com.telmera.generalsearch.search.SearchSettings;

import java.util.ArrayList;
import java.util.List;

public class GeneralSearchGuide extends RelativeLayout implements View.OnClickListener{
    private static final String TAG = "GeneralSearchGuide";
    private ViewPager mGuideViewPager;
    private Button mFirstButton;
    private Button mSecondButton;
    private View mLearnMorelayout;
    private RelativeLayout mBottomLayout;
    private LinearLayout mDotLayout;
    private ImageView mLightDot;
    private ViewPagerAdatper mPagerAdapter;
    /**
     * The same list instance is handed to the adapter, so pages added here are what the pager
     * shows.
     */
    private ArrayList<View> mViewList;
    private GlobalSearchManager.GuideBtnCallback mCallback;
    /**
     * The pixel gap between dots, used both to space the dots and to compute the highlighted dot's
     * offset; the float dimension is truncated to int.
     */
    private int mDotDistance = 0;

    public GeneralSearchGuide(Context context) {
        this(context, null);
    }

    public GeneralSearchGuide(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GeneralSearchGuide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mGuideViewPager = findViewById(R.id.search_guide_pager);
        mBottomLayout = findViewById(R.id.guide_button_layout);
        mLearnMorelayout = findViewById(R.id.learn_more_layout);
        TextView mlearnMoreBody = findViewById(R.id.learn_more_body);
        // LinkMovementMethod makes links in the learn-more text respond to taps.
        mlearnMoreBody.setMovementMethod(LinkMovementMethod.getInstance());
        // The back image inside learn-more returns to the pager, the same as a back press.
        findViewById(R.id.image_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetLearnMore();
            }
        });
        mDotLayout = findViewById(R.id.guide_dot_layout);
        mLightDot = findViewById(R.id.light_dot);
        mFirstButton = findViewById(R.id.guide_first_btn);
        mSecondButton = findViewById(R.id.guide_second_btn);
        mFirstButton.setOnClickListener(this);
        mSecondButton.setOnClickListener(this);
        mDotDistance = (int)getContext().getResources().getDimension(R.dimen.search_guide_dot_margin);
    }

    public void initPagerData(boolean isAddBranch2){
        boolean isDarkColor = Themes.getAttrBoolean(getContext(), R.attr.isMainColorDark);
        //remove point
        mDotLayout.removeAllViews();
        // resetLearnMore shows the light dot only when dots exist. Each path sets the dot's
        // visibility again after this call.
        mGuideViewPager.clearOnPageChangeListeners();
        resetLearnMore();

        DragLayer dragLayer = Launcher.getLauncher(getContext()).getDragLayer();
        if (dragLayer != null) {
            LayoutParams params = (LayoutParams)mBottomLayout.getLayoutParams();
            // The bottom margin equals the drag layer's bottom inset, so the buttons sit above the
            // bottom system inset.
            params.bottomMargin = dragLayer.getInsets().bottom;
            mBottomLayout.setLayoutParams(params);
        }

        // A fresh list and adapter are made on each call, so pages from an earlier call are
        // dropped.
        mViewList = new ArrayList<>();
        mPagerAdapter = new ViewPagerAdatper(mViewList);
        mGuideViewPager.setAdapter(mPagerAdapter);

        LayoutParams lp = (LayoutParams) mLightDot.getLayoutParams();
        // The highlighted dot goes back to the first position, matching the first page.
        lp.leftMargin = 0;
        mLightDot.setLayoutParams(lp);

        int imageId;
        if (isAddBranch2) {
            // In this mode there are no dots, so the highlighted dot is hidden and both buttons
            // show from the start.
            mLightDot.setVisibility(INVISIBLE);
            mFirstButton.setText(getContext().getString(R.string.search_guide_branch_turn_on));
            mSecondButton.setVisibility(VISIBLE);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.search_guide_branch2, null);
            imageId = isDarkColor? R.drawable.guide_branch_2_dark:R.drawable.guide_branch_2;
            ((ImageView)view.findViewById(R.id.guide_branch2)).setImageResource(imageId);
            TextView body = view.findViewById(R.id.guide_branch2_body);
            body.setMovementMethod(LinkMovementMethod.getInstance());
            TextView body2 = view.findViewById(R.id.guide_branch2_body2);
            body2.setOnClickListener(this);
            mViewList.add(view);
        } else {
            mLightDot.setVisibility(VISIBLE);
            mSecondButton.setVisibility(INVISIBLE);
            mFirstButton.setText(getContext().getString(R.string.search_guide_branch_skip));
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.search_guide_no_branch1, null);
            imageId = isDarkColor ? R.drawable.guide_branch_1_dark : R.drawable.guide_branch_1;
            ((ImageView)view.findViewById(R.id.guide_no_branch_1)).setImageResource(imageId);
            View view2 = inflater.inflate(R.layout.search_guide_gesture, null);
            imageId = isDarkColor ? R.drawable.guide_gesture_dark : R.drawable.guide_gesture;
            ((ImageView)view2.findViewById(R.id.guide_gesture)).setImageResource(imageId);

            mViewList.add(view);
            mViewList.add(view2);
            // The third page is added only when the policy is not allowed, e.g. allowed gives 2
            // pages and 2 dots, not allowed gives 3 of each.
            if (!SearchSettings.isAllowBranchPolicy(getContext())){
                View view3 = inflater.inflate(R.layout.search_guide_branch2, null);
                imageId = isDarkColor? R.drawable.guide_branch_2_dark:R.drawable.guide_branch_2;
                ((ImageView)view3.findViewById(R.id.guide_branch2)).setImageResource(imageId);
                TextView body  = view3.findViewById(R.id.guide_branch2_body);
                body.setMovementMethod(LinkMovementMethod.getInstance());
                TextView body2 = view3.findViewById(R.id.guide_branch2_body2);
                body2.setOnClickListener(this);
                mViewList.add(view3);
            }
            for(int i = 0; i < mViewList.size(); i++){
                // Only the first dot has no left margin, so the dots start where the highlighted
                // dot's zero margin places it.
                addDots(i == 0);
            }
            mGuideViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // The highlighted dot moves by one dot width plus the gap per page, e.g. width
                    // 20, gap 10, position 1, offset 0.5 gives 30 * 1.5 = 45 px.
                    int offset = (int) ((mLightDot.getWidth() + mDotDistance) * (position + positionOffset));
                    LayoutParams lp = (LayoutParams) mLightDot.getLayoutParams();
                    lp.leftMargin = offset;
                    mLightDot.setLayoutParams(lp);
                }

                @Override
                public void onPageSelected(int position) {
                    int offset = (mLightDot.getWidth() + mDotDistance) * position;
                    LayoutParams lp = (LayoutParams) mLightDot.getLayoutParams();
                    lp.leftMargin = offset;
                    mLightDot.setLayoutParams(lp);

                    // Position 2 is the third page, which exists only when the policy is not
                    // allowed; with two pages the labels stay on skip.
                    if(position == 2){
                        mFirstButton.setText(getContext().getString(R.string.search_guide_branch_turn_on));
                        mSecondButton.setVisibility(VISIBLE);
                    }else{
                        mFirstButton.setText(getContext().getString(R.string.search_guide_branch_skip));
                        mSecondButton.setVisibility(INVISIBLE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        // The pager is told about the newly added pages so its count matches the list.
        mPagerAdapter.notifyDataSetChanged();
    }

    private void addDots(boolean isFirst) {
        // Each dot uses the normal drawable; the separate highlighted dot moves over them to mark
        // the current page.
        ImageView dot = new ImageView(getContext());
        dot.setImageResource(R.drawable.search_guide_dot_normal);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(isFirst ? 0 : mDotDistance, 0, 0, 0);
        mDotLayout.addView(dot, lp);
    }

    public class ViewPagerAdatper extends PagerAdapter {
        private List<View> mViewList;

        public ViewPagerAdatper(List<View> viewList) {
            mViewList = viewList;
        }


        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view itself is added and also returned as the page key, so
            // isViewFromObject can compare by identity and the views are reused, never
            // re-inflated.
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The second body text on the third page opens learn-more and hides the pager and dots
            // until resetLearnMore.
            case R.id.guide_branch2_body2:
                mGuideViewPager.setVisibility(View.GONE);
                mLearnMorelayout.setVisibility(View.VISIBLE);
                mLightDot.setVisibility(View.INVISIBLE);
                mDotLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.guide_first_btn:
                // On the last page the first button turns the policy on; otherwise it jumps toward
                // index 2. ViewPager clamps that to the last page, e.g. 1 in a two-page guide, and
                // with a single page index 0 is already last, so it calls turnOn.
                if(mGuideViewPager.getCurrentItem() == mViewList.size() - 1){
                    mCallback.turnOn();
                }else {
                    mGuideViewPager.setCurrentItem(2);
                }
                break;
            case R.id.guide_second_btn:
                mCallback.notNow();
                break;
            default:
        }
    }

    public boolean isLearnMoreVisible () {
        // The guide itself must also be visible, so back presses are not caught while the search
        // view is showing.
        return mLearnMorelayout.getVisibility() == View.VISIBLE &&
                getVisibility() == View.VISIBLE;
    }

    public void resetLearnMore () {
        mGuideViewPager.setVisibility(View.VISIBLE);
        mLearnMorelayout.setVisibility(View.GONE);
        mDotLayout.setVisibility(View.VISIBLE);
        // The highlighted dot reappears only when dots exist, so in single-page mode it stays
        // hidden.
        mLightDot.setVisibility(mDotLayout.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void setGuideBtnCallback(GlobalSearchManager.GuideBtnCallback callback){
        mCallback=callback;
    }
}
