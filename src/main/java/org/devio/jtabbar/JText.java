/*
 * Holds a tab label's text and colour and applies them to a TextView.
 */
package org.devio.jtabbar;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * A tab's text and its colour.
 */
public class JText {
    private String text;
    private int fontColor;

    public static JText of(String text, int color) {
        return new JText(text, color);
    }

    public JText(String text, int color) {
        this.text = text;
        this.fontColor = color;
    }

    public void textDisplay(TextView tv) {
        // Null or empty text leaves the view's text as it was.
        if (!TextUtils.isEmpty(text)) {
            tv.setText(text);
        }
        // Zero counts as no colour given, so the view keeps its current colour.
        if (fontColor != 0) {
            tv.setTextColor(fontColor);
        }
    }
}
