package com.quamera.vcc;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView drops postUrl; this one records the URL and form it was given, so the
 * tests can see what a microsite page is posted (registered in robolectric.properties).
 */
@Implements(WebView.class)
public class PostRecordingShadowWebView extends ShadowWebView {
    private String postedUrl;
    private String postedForm;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedForm = new String(postData, StandardCharsets.UTF_8);
    }

    public String getPostedUrl() {
        return postedUrl;
    }

    public String getPostedForm() {
        return postedForm;
    }
}
