/*
 * Points the shared web page screen at the contact address.
 */
package com.quamera.vcc.fragments;

import com.quamera.vcc.R;

/**
 * The contact-us page.
 */
public class ContactUsFragment extends WebPageFragment {

    public ContactUsFragment() {
        super(R.string.contact_us, "https://www.company.example/contact-us");
    }
}
