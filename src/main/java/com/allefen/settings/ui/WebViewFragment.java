/*
 * Builds a bare WebView in code, with no layout file, and loads the "url" argument into it.
 */
package com.allefen.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.allefen.controller.BaseFragment;

/**
 * Shows the page at its "url" argument, under its "title".
 */
public class WebViewFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView is made on each onCreateView, so the page loads again whenever the
        // fragment's view is rebuilt.
        WebView webView = new WebView(getActivity());
        webView.loadUrl(bundle.getString("url"));
        return webView;
    }
}
