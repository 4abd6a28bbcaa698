/*
 * Subclasses the platform ImageButton with only the attribute constructor that layout inflation
 * calls.
 */
package com.jallania.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ImageButton extends android.widget.ImageButton {
    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
