/*
 * Card showing BranchBean results, each bound in one of three forms: an installed app, a link
 * inside an installed app, or a remote app link whose images are fetched by URL. Remote images go
 * through the Universal Image Loader singleton using display options built once per card.
 * bindChild renders the card rows. bindAllappChild renders the same beans for the all-apps list,
 * where the bean also controls a divider, the title weight and, for the no-link case, a small
 * icon. Both binders are static, so they can be used without a card instance, given options and an
 * icon height.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.R;
import com.android.launcher3.Utilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.telmera.generalsearch.search.BranchEventTrack;
import com.telmera.generalsearch.search.SearchItemClickHandler;
import com.telmera.generalsearch.search.adapter.SearchAdapterItem;
import com.telmera.generalsearch.search.bean.BranchBean;
import com.telmera.generalsearch.search.view.RoundImageView;

public class BranchCardItem extends VerticalCardItem {

    /**
     * Built in the constructor and passed to both static binders for the remote-link images.
     */
    private DisplayImageOptions mDisplayImageOptions;

    public BranchCardItem(Context context){
        super(context);
        initImageLoader();
    }

    private void initImageLoader() {
        // new Handler() binds to the Looper of the constructing thread, so the card must be
        // created on a thread that has one, normally the main thread. One drawable serves as the
        // loading, empty-URL and failure image. Images are held in memory only, and each load
        // waits 1000 ms before starting.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.web_icon_big)		//设置图片在下载期间是显示的图片
                .showImageForEmptyUri(R.drawable.web_icon_big)//设置图片url为空或错误的时候显示的图片
                .showImageOnFail(R.drawable.web_icon_big)		//设置图片加载/解码过程中错误时候显示的图片
                .resetViewBeforeLoading(false)					//设置图片在下载前是否重置，复位
                .delayBeforeLoading(1000)                        //下载前的延迟时间
                .cacheInMemory(true)							//设置是否在内存中缓存
                .cacheOnDisk(false)								//设置是否在储存上缓存
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)				//设置图片缩放类型
                .bitmapConfig(Bitmap.Config.ARGB_4444)			//设置图片的解码类型
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())							//设置图片加载，解码时的Handler
                .build();
    }

    @Override
    public boolean isSwitchOn() {
        // The user preference wins; the resource bool is only the default when the preference was
        // never written.
        return Utilities.getPrefs(mContext).getBoolean("key_branch", mContext.getResources().getBoolean(R.bool.allow_search_branch));
    }

    @Override
    public boolean isShowExpandView() {
        // Exactly ITEM_LIMIT results show no expand control, because a collapsed card already
        // lists all 4.
        return mSearchAdapterItems.size() > AbstractCardItem.ITEM_LIMIT;
    }

    @Override
    public int getTitleIconResourceId() {
        return R.drawable.ic_branch;
    }

    @Override
    public String getTitleName() {
        return mContext.getString(R.string.search_branch_title);
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.search_branch_item, parent, false);
    }

    @Override
    public void bindCardChildView(View view, int position) {
        // position refers to the possibly truncated list from getSearchAdapterItems.
        bindChild(view,(BranchBean) ((SearchAdapterItem) getSearchAdapterItems().get(position)).getBaseBean(),mDisplayImageOptions,mIconHeight);
    }

    /**
     * Resizes both icons, then picks the first matching form: local app, then local link, then
     * remote link. Each form requires its result object to be non-null. If no form matches, only
     * the sizes and divider change. The tag, texts, images and click listener keep whatever the
     * view held before.
     */
    public static void bindChild(View view, BranchBean branchBean, DisplayImageOptions displayImageOptions,int iconHeight){
        // The small icon is 60% of the main icon, truncated: 100 px gives 60, and 101 px gives
        // 60.6, cut to 60.
        int smallIconHeight = (int) (iconHeight * 0.6f);
        // The card layout never shows the divider, whatever the bean says.
        view.findViewById(R.id.search_branch_divider).setVisibility(View.GONE);
        RoundImageView body_icon = ((RoundImageView) view.findViewById(R.id.search_branch_icon));
        body_icon.getLayoutParams().height = iconHeight;
        body_icon.getLayoutParams().width = iconHeight;
        RoundImageView small_icon = ((RoundImageView) view.findViewById(R.id.search_branch_right_icon));
        small_icon.getLayoutParams().height = smallIconHeight;
        small_icon.getLayoutParams().width = smallIconHeight;
        TextView appNameView = ((TextView) view.findViewById(R.id.search_branch_title));
        View leftView = view.findViewById(R.id.branch_left_layout);
        TextView appBodyView = ((TextView) view.findViewById(R.id.search_branch_body));
        TextView adText = (TextView) view.findViewById(R.id.branch_ad_text);

        if (branchBean.isLocalApp() && branchBean.getBranchLocalAppResult() != null){
            // Local results draw unrounded icons; only the remote-link form turns rounding back
            // on.
            body_icon.setRoundDisable(true);
            small_icon.setRoundDisable(true);
            // An installed app shows only its name and icon, so the description area and the small
            // icon are hidden.
            leftView.setVisibility(View.GONE);
            small_icon.setVisibility(View.GONE);
            appNameView.setText(branchBean.getBranchLocalAppResult().getAppName());
            branchBean.getBranchLocalAppResult().loadIconDrawable(body_icon);
            // The bean is stored as the view's tag, so the one shared click handler can serve
            // every row.
            view.setTag(branchBean);
            view.setOnClickListener(SearchItemClickHandler.INSTANCE);
            BranchEventTrack.impressionTrack(view,branchBean.getBranchLocalAppResult());
        }else if(branchBean.isLocalAppLink() && branchBean.getBranchLocalLinkResult() != null){
            body_icon.setRoundDisable(true);
            small_icon.setRoundDisable(true);
            small_icon.setVisibility(View.VISIBLE);
            appNameView.setText(branchBean.getBranchLocalLinkResult().getName());
            appBodyView.setText(branchBean.getBranchLocalLinkResult().getDescription());
            branchBean.getBranchLocalLinkResult().loadImageDrawable(body_icon);
            branchBean.getBranchLocalLinkResult().getParentAppResult().loadIconDrawable(small_icon);
            // The description area stays visible for an ad, even with an empty description,
            // because the ad label sits in it.
            if (!TextUtils.isEmpty(branchBean.getBranchLocalLinkResult().getDescription()) || branchBean.getBranchLocalLinkResult().isAd()){
                leftView.setVisibility(View.VISIBLE);
            }else{
                leftView.setVisibility(View.GONE);
            }
            if (branchBean.getBranchLocalLinkResult().isAd()){
                adText.setVisibility(View.VISIBLE);
            }else{
                adText.setVisibility(View.GONE);
            }
            view.setTag(branchBean);
            view.setOnClickListener(SearchItemClickHandler.INSTANCE);
            BranchEventTrack.impressionTrack(view,branchBean.getBranchLocalLinkResult());
        }else if(branchBean.isAppLink() && branchBean.getBranchLinkResult() != null){
            body_icon.setRoundDisable(false);
            small_icon.setRoundDisable(false);
            leftView.setVisibility(View.VISIBLE);
            small_icon.setVisibility(View.VISIBLE);
            appNameView.setText(branchBean.getBranchLinkResult().getName());
            appBodyView.setText(branchBean.getBranchLinkResult().getDescription());
            // Initializes the shared loader with defaults on first use, because displayImage needs
            // an initialized ImageLoader. Later calls skip this.
            if (!ImageLoader.getInstance().isInited()){
                //Initialize ImageLoader with default configuration
                ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(view.getContext());
                ImageLoader.getInstance().init(configuration);
            }

            ImageLoader.getInstance().displayImage(branchBean.getBranchLinkResult().getImageUrl(),body_icon,displayImageOptions);
            ImageLoader.getInstance().displayImage(branchBean.getBranchLinkResult().getAppIconUrl(),small_icon,displayImageOptions);
            if (branchBean.getBranchLinkResult().isAd()){
                adText.setVisibility(View.VISIBLE);
            }else{
                adText.setVisibility(View.GONE);
            }
            view.setTag(branchBean);
            view.setOnClickListener(SearchItemClickHandler.INSTANCE);
            BranchEventTrack.impressionTrack(view,branchBean.getBranchLinkResult());
        }
    }

    /**
     * Unlike bindChild, it shows the divider when the bean asks for it, sets the title typeface in
     * every form, and resets the main icon's scale. Views reused from an earlier bind therefore
     * lose its bold text or shrunken icon.
     */
    public static void bindAllappChild(View view, BranchBean branchBean, DisplayImageOptions displayImageOptions,int iconHeight){
        int smallIconHeight = (int) (iconHeight * 0.6f);
        view.findViewById(R.id.search_branch_divider).setVisibility(branchBean.isShowDivider() ? View.VISIBLE: View.GONE);
        RoundImageView body_icon = ((RoundImageView) view.findViewById(R.id.search_branch_icon));
        body_icon.getLayoutParams().height = iconHeight;
        body_icon.getLayoutParams().width = iconHeight;
        // Scale is reset first, because the local-link form shrinks the icon and a reused view
        // would otherwise stay small.
        body_icon.setScaleX(1.0f);
        body_icon.setScaleY(1.0f);
        RoundImageView small_icon = ((RoundImageView) view.findViewById(R.id.search_branch_right_icon));
        small_icon.getLayoutParams().height = smallIconHeight;
        small_icon.getLayoutParams().width = smallIconHeight;
        TextView appNameView = ((TextView) view.findViewById(R.id.search_branch_title));
        View leftView = view.findViewById(R.id.branch_left_layout);
        TextView appBodyView = ((TextView) view.findViewById(R.id.search_branch_body));
        TextView adText = (TextView) view.findViewById(R.id.branch_ad_text);

        if (branchBean.isLocalApp() && branchBean.getBranchLocalAppResult() != null){
            body_icon.setRoundDisable(true);
            small_icon.setRoundDisable(true);
            appNameView.setTypeface(Typeface.DEFAULT_BOLD);
            leftView.setVisibility(View.GONE);

            // When the bean has no link, the app icon is also drawn in the small slot, beside the
            // main icon.
            if (branchBean.isNoLink()) {
                small_icon.setVisibility(View.VISIBLE);
                branchBean.getBranchLocalAppResult().loadIconDrawable(small_icon);
            }else{
                small_icon.setVisibility(View.GONE);
            }

            appNameView.setText(branchBean.getBranchLocalAppResult().getAppName());
            branchBean.getBranchLocalAppResult().loadIconDrawable(body_icon);
            view.setTag(branchBean);
            view.setOnClickListener(SearchItemClickHandler.INSTANCE);
            BranchEventTrack.impressionTrack(view,branchBean.getBranchLocalAppResult());
        }else if(branchBean.isLocalAppLink() && branchBean.getBranchLocalLinkResult() != null){
            body_icon.setRoundDisable(true);
            small_icon.setRoundDisable(true);
            appNameView.setTypeface(Typeface.DEFAULT);
            small_icon.setVisibility(View.VISIBLE);
            // Only the drawn scale changes, not the layout size: a 100 px box shows a 60 px image
            // centred in the same space.
            body_icon.setScaleX(SMALL_ICON_SCALE);
            body_icon.setScaleY(SMALL_ICON_SCALE);
            appNameView.setText(branchBean.getBranchLocalLinkResult().getName());
            appBodyView.setText(branchBean.getBranchLocalLinkResult().getDescription());
            branchBean.getBranchLocalLinkResult().loadImageDrawable(body_icon);
            branchBean.getBranchLocalLinkResult().getParentAppResult().loadIconDrawable(small_icon);
            if (!TextUtils.isEmpty(branchBean.getBranchLocalLinkResult().getDescription()) || branchBean.getBranchLocalLinkResult().isAd()){
                leftView.setVisibility(View.VISIBLE);
            }else{
                leftView.setVisibility(View.GONE);
            }
            if (branchBean.getBranchLocalLinkResult().isAd()){
                adText.setVisibility(View.VISIBLE);
            }else{
                adText.setVisibility(View.GONE);
            }
            view.setTag(branchBean);
            view.setOnClickListener(SearchItemClickHandler.INSTANCE);
            BranchEventTrack.impressionTrack(view,branchBean.getBranchLocalLinkResult());
        }else if(branchBean.isAppLink() && branchBean.getBranchLinkResult() != null){
            body_icon.setRoundDisable(false);
            small_icon.setRoundDisable(false);
            appNameView.setTypeface(Typeface.DEFAULT);
            leftView.setVisibility(View.VISIBLE);
            small_icon.setVisibility(View.VISIBLE);
            appNameView.setText(branchBean.getBranchLinkResult().getName());
            appBodyView.setText(branchBean.getBranchLinkResult().getDescription());
            if (!ImageLoader.getInstance().isInited()){
                //Initialize ImageLoader with default configuration
                ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(view.getContext());
                ImageLoader.getInstance().init(configuration);
            }

            ImageLoader.getInstance().displayImage(branchBean.getBranchLinkResult().getImageUrl(),body_icon,displayImageOptions);
            ImageLoader.getInstance().displayImage(branchBean.getBranchLinkResult().getAppIconUrl(),small_icon,displayImageOptions);
            if (branchBean.getBranchLinkResult().isAd()){
                adText.setVisibility(View.VISIBLE);
            }else{
                adText.setVisibility(View.GONE);
            }
            view.setTag(branchBean);
            view.setOnClickListener(SearchItemClickHandler.INSTANCE);
            BranchEventTrack.impressionTrack(view,branchBean.getBranchLinkResult());
        }
    }


    @Override
    public int getType() {
        // Must match the 64 case in CardFactory.
        return 64;
    }

    @Override
    public int getSpanSize() {
        // Each result row takes 8 spans, four times the 2 spans of a contact row in the same grid.
        return 8;
    }
}
