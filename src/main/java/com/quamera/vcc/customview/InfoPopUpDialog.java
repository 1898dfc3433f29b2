/*
 * Reuses AlertPopUpDialog's behaviour with the dialog_info_popup layout, passed through the
 * protected parent constructor. The int-message constructor resolves the string first, so both
 * constructors reach the same parent call.
 */
package com.quamera.vcc.customview;

import android.content.Context;
import android.view.View;

import com.quamera.vcc.R;

/**
 * An AlertPopUpDialog with the information look.
 */
public class InfoPopUpDialog extends AlertPopUpDialog {

    public InfoPopUpDialog(Context context, int message, int okLabel, int cancelLabel,
                           View.OnClickListener okListener, View.OnClickListener cancelListener) {
        this(context, context.getString(message), okLabel, cancelLabel, okListener, cancelListener);
    }

    public InfoPopUpDialog(Context context, String message, int okLabel, int cancelLabel,
                           View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(context, R.layout.dialog_info_popup, message, okLabel, cancelLabel, okListener, cancelListener);
    }
}
