/*
 * Builds a dialog from a layout with no title that the user can't cancel, showing a message and
 * labelled buttons. Both public constructors end in the protected one, which subclasses also call
 * to supply their own layout.
 */
package com.quamera.vcc.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quamera.vcc.R;

/**
 * A message with an OK button and, when its listener is given, a cancel button. The buttons only
 * call their listeners; the listeners dismiss the dialog.
 */
public class AlertPopUpDialog extends Dialog {

    public AlertPopUpDialog(Context context, int message, int okLabel, int cancelLabel,
                            View.OnClickListener okListener, View.OnClickListener cancelListener) {
        // The message resource is resolved here, so a resource id and a literal string take the
        // same path from here on.
        this(context, context.getString(message), okLabel, cancelLabel, okListener, cancelListener);
    }

    public AlertPopUpDialog(Context context, String message, int okLabel, int cancelLabel,
                            View.OnClickListener okListener, View.OnClickListener cancelListener) {
        this(context, R.layout.dialog_alert_popup, message, okLabel, cancelLabel, okListener, cancelListener);
    }

    /**
     * Any layout passed here must contain txt_message, btn_ok and btn_cancel, because each one is
     * looked up and used without a null check.
     */
    protected AlertPopUpDialog(Context context, int layout, String message, int okLabel, int cancelLabel,
                               View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        // Back presses and touches outside the dialog don't close it, so only the click listeners
        // can close it.
        setCancelable(false);
        ((TextView) findViewById(R.id.txt_message)).setText(message);
        TextView btnOk = findViewById(R.id.btn_ok);
        btnOk.setText(okLabel);
        btnOk.setOnClickListener(okListener);
        TextView btnCancel = findViewById(R.id.btn_cancel);
        // With no cancel listener, the cancel button is set to GONE and cancelLabel is ignored; a
        // 0 label is then harmless.
        if (cancelListener == null) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setText(cancelLabel);
            btnCancel.setOnClickListener(cancelListener);
        }
    }
}
