/*
 * Points the shared web page screen at the data protection policy address.
 */
package com.quamera.vcc.fragments;

import com.quamera.vcc.R;

/**
 * The data protection policy page.
 */
public class DataProtectionPolicyFragment extends WebPageFragment {

    public DataProtectionPolicyFragment() {
        super(R.string.data_protection_policy, "https://www.company.example/policies/data-protection");
    }
}
