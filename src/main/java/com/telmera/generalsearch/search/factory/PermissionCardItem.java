/*
 * Shows a notice card with a body and a close icon instead of a list of results. Tapping the body
 * opens the branch guide through the launcher's general search container. The close icon is tagged
 * with this card's type value and uses the shared title click listener.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher3.R;
import com.telmera.WikoLauncherExtension;

public class PermissionCardItem extends AbstractCardItem {

    public PermissionCardItem(Context context) {
        super(context);
    }

    @Override
    public View inflateCardView() {
        return mLayoutInflater.inflate(R.layout.suggest_toast_item, null, false);
    }

    @Override
    public void bindCardView(View permissionView) {
        ImageView dismiss = (ImageView) permissionView.findViewById(R.id.branch_toast_close);
        // The tag equals the value getType returns, matching how VerticalCardItem tags its expand
        // icon before it attaches the same listener.
        dismiss.setTag(2048);
        TextView toastBody = (TextView) permissionView.findViewById(R.id.branch_toast_body);
        toastBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WikoLauncherExtension) mLauncher).getGeneralSearchContainer().showBranchGuide();
            }
        });
        dismiss.setOnClickListener(getTitleClickListener());
    }

    @Override
    public boolean isSwitchOn() {
        return true;
    }

    /**
     * This card reports true here, unlike the other cards with no child list.
     */
    @Override
    public boolean isShowExpandView() {
        return true;
    }

    @Override
    public String getTitleName() {
        // An empty title is returned because the card has no title row.
        return "";
    }

    @Override
    public int getType() {
        return 2048;
    }

    @Override
    public View inflateCardChildView(ViewGroup parent) {
        return null;
    }

    @Override
    public void bindCardChildView(View view, int position) {

    }

    @Override
    public int getSpanSize() {
        return 0;
    }

    @Override
    public int getTitleIconResourceId() {
        return 0;
    }
}
