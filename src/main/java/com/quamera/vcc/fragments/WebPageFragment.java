/*
 * Base for drawer pages that show a heading and a web page, each subclass passing both through its
 * constructor. When the network is available, onCreateView turns on JavaScript and DOM storage,
 * shows a progress bar while a page loads, and hands the URL to load, which subclasses may
 * override. When offline, it shows a dialog instead, and its OK button dismisses the dialog and
 * goes back.
 */
package com.quamera.vcc.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quamera.vcc.R;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.utils.GeneralUtils;

/**
 * An information page from the drawer: its heading and its web page, or, offline, a dialog that
 * leaves the screen. Each page gives its heading and URL.
 */
public abstract class WebPageFragment extends MyFragment {

    private final int heading;
    private final String url;
    /**
     * This is a field, not a local, because the click listener is built inside the dialog's own
     * constructor call and must reach the dialog later, at click time.
     */
    private Dialog dialog;

    protected WebPageFragment(int heading, String url) {
        this.heading = heading;
        this.url = url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        ((TextView) view.findViewById(R.id.txt_heading)).setText(heading);
        final WebView webView = (WebView) view.findViewById(R.id.webView);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Connectivity is checked once, when the view is created. Going offline later is left to
        // the WebView.
        if (GeneralUtils.isNetworkAvailable(getActivity())) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Setting a WebViewClient keeps link navigation inside this WebView. Its callbacks
            // show the progress bar when a page starts loading and hide it when it finishes.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            load(webView, url);
        } else {
            dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Dismissing first, then going back, removes this page, because it
                            // cannot show anything without a network. The cancel button gets a
                            // null listener.
                            getActivity().onBackPressed();
                        }
                    }, null);
            dialog.show();
        }
        return view;
    }

    /** Opens the page; a page that needs data posted overrides this. */
    protected void load(WebView webView, String url) {
        webView.loadUrl(url);
    }
}
