/*
 * Shows the security policy web page in a WebView that stays hidden behind a progress bar while
 * loading. When a page finishes, a script hides the page's header and breadcrumbs before the view
 * is shown. Without a network, no page loads, and the dialog's OK button closes the screen.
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

public class SecurityPolicyFragment extends MyFragment {

    /**
     * The single address this fragment loads.
     */
    private static final String SECURITY_POLICY_URL = "https://www.company.example/policies/security";

    private TextView txtHeading;
    private WebView webView;
    private ProgressBar progressBar;
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        txtHeading = (TextView) view.findViewById(R.id.txt_heading);

        webView = (WebView) view.findViewById(R.id.webView);
        // Hidden until onPageFinished shows it, so the progress bar is all the user sees while
        // loading.
        webView.setVisibility(View.GONE);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // A fully transparent background lets the layout show through the page.
        webView.setBackgroundColor(0x00000000);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        txtHeading.setText(R.string.security_policy);

        if (GeneralUtils.isNetworkAvailable(getActivity())) {
            gotoPage();
        } else {
            dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Closing the dialog also leaves the screen, since there is nothing to
                            // display offline.
                            getActivity().onBackPressed();
                        }
                    }, null);
            dialog.show();
        }

        return view;
    }

    /**
     * Load page
     */
    private void gotoPage() {
        WebSettings webSetting = webView.getSettings();
        webSetting.setSaveFormData(true);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setSupportZoom(false);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDefaultTextEncodingName("utf-8");
        webSetting.setLoadsImagesAutomatically(true);

        // JavaScript must be on for the script injected in onPageFinished to run.
        webView.getSettings().setJavaScriptEnabled(true);
        // With this client set, links tapped inside the page also load in this WebView, and each
        // one passes through these callbacks.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hide the page header and breadcrumbs
                view.loadUrl(
                        "javascript:(function() { document.getElementsByTagName('header')[0].style.display=\"none\"; "
                                + "document.getElementsByClassName('breadcrumbs clearfix')[0].style.display=\"none\"; "
                                + "})()");
                // Reveals the page and removes the spinner once loading finishes.
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shows the spinner again at the start of every page load, including links
                // followed inside the view.
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
        });

        webView.loadUrl(SECURITY_POLICY_URL);
    }
}
