/*
 * Maps integer card type codes to new card instances, one per supported power of two from 2 to
 * 16384. The codes shown here match the getType values of the card classes that define them.
 */
package com.telmera.generalsearch.search.factory;

import android.content.Context;

public class CardFactory {
    /**
     * Example: type 64 returns a new BranchCardItem, whose getType also returns 64. Each call
     * builds a fresh card with its own state.
     */
    public AbstractCardItem createCardItem (Context context, int type) {
        switch (type) {
            case 2:
                return new InstallAppCardItem(context);
            case 4:
                return new ContactCardItem(context);
            case 8:
                return new SmsCardItem(context);
            case 16:
                return new FileCardItem(context);
            case 32:
                return new SettingsCardItem(context);
            case 64:
                return new BranchCardItem(context);
            case 128:
                return new FavoriteAppCardItem(context);
            case 256:
                return new FrequenctContactCardItem(context);
            case 512:
                return new WebCardItem(context);
            case 1024:
                return new DefaultSuggestionCardItem(context);
            case 2048:
                return new PermissionCardItem(context);
            case 4096:
                return new AutoSuggestionCardItem(context);
            case 16384:
                return new ZeroCardItem(context);
            case 8192:
                return new DividerCardItem(context);
        }
        // Returns null for any unlisted value, such as 0, 1 or 3, so the caller has to check the
        // result.
        return null;
    }
}
