/*
 * Shows one image as a modal dialog with no title that the user can't cancel, so callers must call
 * dismiss themselves.
 */
package com.quamera.vcc.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

/**
 * A modal busy indicator that shows the given drawable.
 */
public class CustomProgressBar extends Dialog {

    public CustomProgressBar(Context context, int drawable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView image = new ImageView(context);
        image.setImageResource(drawable);
        setContentView(image);
        // The transparent window background leaves only the drawable visible and removes the
        // dialog's usual frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }
}
