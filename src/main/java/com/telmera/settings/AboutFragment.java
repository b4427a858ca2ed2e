/*
 * Fills the About layout with the app name, the version text and the terms of use, whose braced
 * words become a link.
 */
package com.telmera.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.R;

/**
 * The About page: the app's name and version, and the terms of use with their link.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView) view.findViewById(R.id.about_title)).setText(R.string.derived_app_name);
        ((TextView) view.findViewById(R.id.about_version)).setText(
                Settings.getGenericAppVersionCode(getActivity(), getActivity().getPackageName()));
        String url = Settings.getAboutURL(getActivity());
        TextView terms = view.findViewById(R.id.about_terms);
        // Every { becomes an anchor start on the About URL and every } its end, so "see the
        // {terms}" shows "terms" as a link.
        terms.setText(Html.fromHtml(getString(R.string.cgu_content)
                .replace("{", "<a href=\"" + url + "\">").replace("}", "</a>")));
        // Without the link movement method the link would show but not respond to taps.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
}
