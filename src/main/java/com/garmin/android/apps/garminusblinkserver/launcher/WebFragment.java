/*
 * Shows one web page in a full-size WebView with JavaScript on and keeps link clicks inside the
 * view. The address is read from a static field that newInstance sets, so each WebFragment loads
 * the URL from the latest newInstance call.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebFragment extends Fragment {
    private static String url = "";
    private WebView webView = null;

    public WebFragment() {
    }

    public static WebFragment newInstance(String webURL) {
        url = webURL;
        return new WebFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.webView = new WebView(this.getActivity());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.webView.setWebViewClient(new WebViewClient() {
            // Loading the link in this view and returning true keeps it from being handed to
            // another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        this.webView.loadUrl(url);
        return this.webView;
    }

    /**
     * Stops, clears and destroys the WebView when the view goes away. Dropping the reference means
     * a later onCreateView builds a fresh one.
     */
    public void onDestroyView() {
        super.onDestroyView();
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.removeAllViews();
            this.webView.destroy();
        }

        this.webView = null;
    }
}
