/*
 * Only a name whose normalized form begins with the normalized key counts as a match; a key found
 * later in the name, or not found, counts the same as no match. When both contacts match or
 * neither does, the raw display names decide the order.
 */
package com.telmera.generalsearch.search.comparator;

import android.content.Context;

import com.telmera.generalsearch.search.GlobalSearchUtils;
import com.telmera.generalsearch.search.bean.ContactBean;

import java.util.Comparator;

/**
 * Orders contacts so those whose name starts with the search key come first. Both names and the
 * key are lowercased and accent-stripped before matching.
 */
public class ComparatorContacts implements Comparator<ContactBean> {

    private Context mContext;
    private String searchKey;

    public ComparatorContacts(Context context,String searchKey){
        mContext = context;
        // The key is normalized once here, not on every compare. A null key throws at toLowerCase
        // when the comparator is built.
        this.searchKey = GlobalSearchUtils.removeAccents(mContext,searchKey.toLowerCase());
    }

    @Override
    public int compare(ContactBean c1, ContactBean c2) {
        int index1,index2;
        String name1 = GlobalSearchUtils.removeAccents(mContext,c1.getDisplayName().toLowerCase());
        String name2 = GlobalSearchUtils.removeAccents(mContext,c2.getDisplayName().toLowerCase());
        // indexOf gives 0 only for a prefix. For key "an", "anna" gives 0 but "joan" gives 2, so
        // "joan" is ranked as a non-match.
        index1 = name1.indexOf(searchKey);
        index2 = name2.indexOf(searchKey);
        if (index1 == 0 && index2 !=0 )
            return -1;
        else if (index1 != 0 && index2 == 0)
            return 1;
        else {
            // The tie-break uses the original names, not the lowercased ones, so it is
            // case-sensitive: "Zoe" sorts before "adam".
            return c1.getDisplayName().compareTo(c2.getDisplayName());
        }
    }
}
