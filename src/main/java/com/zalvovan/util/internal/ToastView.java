/*
 * Builds the text view a toast shows: centered white 14sp text with padding on a filled background
 * with rounded corners, all sized from the screen density.
 */
package com.zalvovan.util.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The view NMToast shows: its text in white on a dark rounded box.
 */
public class ToastView extends TextView {

    public ToastView(Context context) {
        super(context);
        // Sizes are given in dp and multiplied by density. At xhdpi (density 2) the padding is 32
        // by 24 pixels and the corner radius is 48 pixels.
        float density = context.getResources().getDisplayMetrics().density;
        int horizontal = Math.round(16 * density);
        int vertical = Math.round(12 * density);
        setPadding(horizontal, vertical, horizontal, vertical);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6323232);
        background.setCornerRadius(24 * density);
        setBackground(background);
    }
}
