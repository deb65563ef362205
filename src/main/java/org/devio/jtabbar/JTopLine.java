package org.devio.jtabbar;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class JTopLine {

    /**
     * In dp: JTabBar and topLineDisplay convert it to pixels before use.
     */
    public static final float DEFAULT_HEIGHT = 0.5f;
    public static final int DEFAULT_COLOR = Color.parseColor("#d8d8d8");

    private Integer color;
    private float height;


    public static JTopLine of(int color, float height) {
        return new JTopLine(color, height);
    }

    public JTopLine(int color, float height) {
        this.color = color;
        this.height = height;
    }

    /**
     * Falls back to defaults for a null color or a non-positive height (DEFAULT_HEIGHT in pixels).
     * The height is then cast to whole pixels, dropping any fraction: 1.8 becomes 1.
     */
    public void topLineDisplay(View view) {
        if (view != null) {
            if (color == null) {
                color = DEFAULT_COLOR;
            }
            if (height <= 0) {
                height = Utils.dip2px(view.getContext(), DEFAULT_HEIGHT);
            }
            view.setBackgroundColor(color);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) height);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Zero height, so this line takes no space in the layout.
     */
    public static void topLineDisplayDefault(View view) {
        if (view != null) {
            view.setBackgroundColor(DEFAULT_COLOR);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            view.setLayoutParams(layoutParams);
        }
    }


    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
