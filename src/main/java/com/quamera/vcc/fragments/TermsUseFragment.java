package com.quamera.vcc.fragments;

import com.quamera.vcc.R;

/**
 * The terms of use page.
 */
public class TermsUseFragment extends WebPageFragment {

    public TermsUseFragment() {
        super(R.string.terms_use, "https://www.company.example/terms-of-use");
    }
}
