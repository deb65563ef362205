/*
 * Holds a badge's text, font color and text size, and copies whichever of them are set onto a
 * TextView. An empty text, a color of 0 or a size of 0 means the TextView keeps its own setting.
 */
package org.devio.jtabbar;

import android.text.TextUtils;
import android.widget.TextView;

public class JBadge {
    private String text;
    private int fontColor;
    private float textSize;

    public static JBadge of(String text) {
        return new JBadge(text);
    }

    public JBadge(String text) {
        this.text = text;
    }

    public static JBadge of(String text, int color, float textSize) {
        return new JBadge(text, color, textSize);
    }

    public JBadge(String text, int color, float textSize) {
        this.text = text;
        this.fontColor = color;
        this.textSize = textSize;
    }

    /**
     * Each attribute is applied on its own. A badge made with only text keeps the TextView's
     * existing color and size. A color value of 0 is treated as unset, so it is never applied.
     */
    public void badgeDisplay(TextView tv) {
        if (!TextUtils.isEmpty(text)) {
            tv.setText(text);
        }
        if (fontColor != 0) {
            tv.setTextColor(fontColor);
        }

        if (textSize != 0) {
            tv.setTextSize(textSize);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
