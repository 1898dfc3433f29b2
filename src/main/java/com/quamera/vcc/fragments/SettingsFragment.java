/*
 * Shows one checkbox for fingerprint login and writes every change straight to the shared
 * preferences. The box starts ticked only when a fingerprint id and a fingerprint password are
 * both stored. Ticking it only sets the use-fingerprint flag, while unticking also empties both
 * stored values, so the box then opens unticked.
 */
package com.quamera.vcc.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quamera.vcc.R;
import com.quamera.vcc.utils.MySharedPreferences;

/**
 * The fingerprint-login setting. Unticking it also clears the stored fingerprint id and password.
 */
public class SettingsFragment extends MyFragment {

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
        final MySharedPreferences preferences = MySharedPreferences.getInstance(getActivity());
        // The initial state comes from the two stored strings, not from the use-fingerprint flag.
        // If either is null or empty, the box starts unticked even if the flag is set.
        checkBox.setChecked(!TextUtils.isEmpty(preferences.getFpId()) && !TextUtils.isEmpty(preferences.getFpPwd()));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setUseFpAuthenticate(isChecked);
                if (!isChecked) {
                    preferences.setFpId("");
                    preferences.setFpPwd("");
                }
            }
        });
        return view;
    }
}
