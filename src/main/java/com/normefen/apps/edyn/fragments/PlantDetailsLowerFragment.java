/*
 * Base class for plant detail tabs. loadDataForView stores the html and loads it at once if the
 * WebView exists. onCreateView replays the stored html, so a page set before the view was created,
 * or before it was re-created, still appears.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.normefen.apps.edyn.R;

/**
 * One plant details tab: an html page in a transparent WebView. Html that arrives before the
 * view exists is kept and loaded once it does.
 */
public abstract class PlantDetailsLowerFragment extends Fragment {

    private WebView mWebView;
    private String mHtml;

    public void loadDataForView(String html) {
        mHtml = html;
        if (mWebView != null) {
            // The asset base URL lets relative paths in the html resolve to files in the app's
            // assets.
            mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_plant_details_lower, container, false);
        mWebView = (WebView) rootView.findViewById(R.id.webV);
        // Transparent so the tab's background shows through the page.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        if (mHtml != null) {
            loadDataForView(mHtml);
        }
        return rootView;
    }
}
