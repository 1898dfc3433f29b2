/*
 * Supplies WebPageFragment with the terms-and-conditions heading string and page address.
 */
package com.quamera.vcc.fragments;

import com.quamera.vcc.R;

/**
 * The terms and conditions page.
 */
public class TermsConditionsFragment extends WebPageFragment {

    public TermsConditionsFragment() {
        super(R.string.terms_conditions, "https://www.company.example/terms-and-conditions");
    }
}
