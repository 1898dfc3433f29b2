/*
 * Shows a remote FAQ page in an embedded web view under a fixed heading, and loads it only when
 * the network check passes. onCreateView keeps the web view hidden and, when online, calls
 * gotoPage, which sets up the settings and a client whose callbacks show the progress bar while
 * loading and then swap it for the page. When offline it instead shows an alert whose confirm
 * button closes the alert and leaves the screen. The dialog field is shared by that alert's
 * listener and onDestroyView, which dismisses it along with the view.
 */
package com.quamera.vcc.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quamera.vcc.R;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.utils.GeneralUtils;

public class FAQFragment extends MyFragment {

    private static final String FAQ_URL = "https://faq.example/views/FAQs.jsp";
    private WebView webView;
    private ProgressBar progressBar;
    private Dialog dialog;


    public FAQFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        TextView txtHeading = (TextView) view.findViewById(R.id.txt_heading);
        webView = (WebView) view.findViewById(R.id.webView);
        // Stays hidden until onPageFinished makes it visible, so the page appears only once
        // loading has finished.
        webView.setVisibility(View.GONE);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // Fully transparent background, so the layout behind shows through while the page paints.
        webView.setBackgroundColor(0x00000000);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient());

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        txtHeading.setText(R.string.faq);
        // Offline, no request is made and the web view stays hidden behind the alert.
        if (GeneralUtils.isNetworkAvailable(getActivity())) {
            gotoPage();
        } else {
            // The first button closes the alert and backs out of the screen; the second button
            // gets a null listener.
            dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    getActivity().onBackPressed();
                }
            }, null);
            dialog.show();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An offline message still up goes with the view; a new view shows it again.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void gotoPage() {
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setSaveFormData(true);
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setSupportZoom(false);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDefaultTextEncodingName("utf-8");
        mWebSettings.setLoadsImagesAutomatically(true);
        // JavaScript must be enabled for the header-hiding script that onPageFinished injects to
        // run.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hide the site's header bars inside the app
                view.loadUrl("javascript:(function() { " +
                        "document.getElementsByTagName('header')[0].style.display=\"none\"; " +
                        "document.getElementsByClassName(' t3-top-header')[0].style.display=\"none\"; " +
                        "})()");
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
        });

        // Loading starts only after the client is set, so this first load also fires onPageStarted
        // and onPageFinished.
        webView.loadUrl(FAQ_URL);
    }
}
