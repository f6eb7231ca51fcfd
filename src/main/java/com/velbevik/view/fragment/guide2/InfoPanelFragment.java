/*
 * Turns the html argument into styled text through WebViewHelper and shows it in a TextView inside
 * a ScrollView, both built in code rather than from a layout.
 */
package com.velbevik.view.fragment.guide2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.web.WebViewHelper;

/**
 * The info panel's content, given as html in "KY_DATA".
 */
public class InfoPanelFragment extends BaseMtripFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        TextView contentView = new TextView(inflater.getContext());
        contentView.setText(WebViewHelper.toSpanned(getArguments().getString("KY_DATA"), inflater.getContext()));
        // A ScrollView holds a single child, so the text view alone scrolls when the content is
        // taller than the panel.
        scrollView.addView(contentView);
        return scrollView;
    }
}
