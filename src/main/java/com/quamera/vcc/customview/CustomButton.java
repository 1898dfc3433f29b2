/*
 * An AppCompatButton with only the constructor that layout inflation calls, which passes
 * everything straight through.
 */
package com.quamera.vcc.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The app's button for layouts.
 */
public class CustomButton extends AppCompatButton {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
