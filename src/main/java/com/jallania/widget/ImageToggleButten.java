/*
 * Subclasses ToggleButton with only the two-argument constructor that inflating it from a layout
 * needs.
 */
package com.jallania.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ImageToggleButten extends ToggleButton {
    public ImageToggleButten(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
