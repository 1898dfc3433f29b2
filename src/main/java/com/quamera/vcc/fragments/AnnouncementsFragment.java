/*
 * Points the shared web page screen at the announcements address.
 */
package com.quamera.vcc.fragments;

import com.quamera.vcc.R;

/**
 * The announcements page.
 */
public class AnnouncementsFragment extends WebPageFragment {

    public AnnouncementsFragment() {
        super(R.string.announcements, "https://www.company.example/announcements");
    }
}
