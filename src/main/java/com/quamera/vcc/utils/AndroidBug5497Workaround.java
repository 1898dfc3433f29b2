/*
 * Keeps an activity's content view sized to the area above the soft keyboard below API 30. It
 * listens to global layout passes and sets the height of the first child of android.R.id.content.
 * On API 30 and up the constructor leaves the fields unset, and every public method returns at
 * once. Callers construct it, then call registerLayoutListener, and later call
 * removeLayoutListener on the same instance to detach the one listener object. setDefaultSize sets
 * the height back to the no-keyboard size.
 */
package com.quamera.vcc.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    // Resizes the content view when the soft keyboard shows or hides.
    private View mChild;
    /**
     * Starts at 0, so the first layout pass always resizes unless the visible frame has zero
     * height.
     */
    private int previousHeight;
    private Activity activity;
    private FrameLayout.LayoutParams layoutParams;

    /**
     * True from API 30 (R) upward, API 30 included.
     */
    private Boolean isAPILevelGreater30(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;

        } else {
            return false;
        }
    }

    public AndroidBug5497Workaround(Activity activity) {
        if (isAPILevelGreater30())
            return;

        FrameLayout content = activity.findViewById(android.R.id.content);
        mChild = content.getChildAt(0);

        this.layoutParams = (FrameLayout.LayoutParams) mChild.getLayoutParams();
        this.activity = activity;

    }

    public void registerLayoutListener(){

        if (isAPILevelGreater30())
            return;

        mChild.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public void removeLayoutListener(){

        if (isAPILevelGreater30())
            return;

        mChild.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Held in a field so that removeLayoutListener removes the same object that
     * registerLayoutListener added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            possiblyResizeChildOfContent();
        }
    };

    private void possiblyResizeChildOfContent() {

        if (isAPILevelGreater30())
            return;

        Rect r = new Rect();
        mChild.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = (r.bottom - r.top);

        if (usableHeightNow != previousHeight) {
            int usableHeightSansKeyboard = mChild.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A gap larger than a quarter of the root height counts as a keyboard. With a 2000 px
            // root and 1100 px visible, the 900 px gap exceeds 500, so the child gets 1100 px.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                layoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                layoutParams.height = usableHeightSansKeyboard - getSoftButtonsBarHeight();
            }
            mChild.requestLayout();
            previousHeight = usableHeightNow;
        }
    }

    public void setDefaultSize(){

        if (isAPILevelGreater30())
            return;

        layoutParams.height = mChild.getRootView().getHeight() - getSoftButtonsBarHeight();
        mChild.requestLayout();
    }

    /**
     * Returns the pixels that getMetrics leaves out of the real display height, or 0 when the two
     * heights are equal.
     */
    private int getSoftButtonsBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        return realHeight - usableHeight;

    }

}
