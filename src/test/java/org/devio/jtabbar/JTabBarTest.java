package org.devio.jtabbar;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A JTabBar from XML attributes draws its top line; selection, badges and the click listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class JTabBarTest {

    @Test
    public void barFromXmlSelectsBadgesAndReportsClicks() {
        JTabBar bar = new JTabBar(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.top_line_color, "#ff0000").addAttribute(R.attr.top_line_height, "3dp").build());
        // -1 is MATCH_PARENT for the width; the height is 100 px.
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, 100));
        List<JTabEntity> data = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            data.add(new JTabEntity.Builder().setBadge(JBadge.of("1"))
                    .setDefaultImage(JImage.of(R.drawable.ic_launcher)).setDefaultText(JText.of("t", Color.GRAY))
                    .setSelectedImage(JImage.of(R.drawable.ic_launcher)).setSelectedText(JText.of("t", Color.GREEN))
                    .create());
        }
        final List<Integer> clicks = new ArrayList<>();
        bar.setTabBarClickListener(new JTabBar.TabBarClickListener() {
            @Override
            public void itemClick(int position) {
                clicks.add(position);
            }
        });
        bar.setData(data);
        // Child 0 is the top line and child 1 the row of JTabItem views.
        View line = bar.getChildAt(0);
        assertEquals(Color.RED, ((ColorDrawable) line.getBackground()).getColor());
        // 3dp at the xhdpi density of 2 gives 6 px.
        assertEquals(6, line.getLayoutParams().height);
        ViewGroup row = (ViewGroup) bar.getChildAt(1);
        TextView first = ((JTabItem) row.getChildAt(0)).getTextView();
        TextView second = ((JTabItem) row.getChildAt(1)).getTextView();

        bar.selectItem(1);
        assertEquals(Color.GREEN, second.getCurrentTextColor());
        assertEquals(Color.GRAY, first.getCurrentTextColor());
        // Tab 0 is clicked twice but reported once, as "[0]". Selecting it also turns tab 1 back
        // to grey.
        row.getChildAt(0).performClick();
        row.getChildAt(0).performClick();
        assertEquals("[0]", clicks.toString());
        assertEquals(Color.GRAY, second.getCurrentTextColor());

        // The badge is looked up by id inside the first tab's view.
        TextView badge = (TextView) row.getChildAt(0).findViewById(R.id.tab_txt_badge);
        assertEquals("1", badge.getText().toString());
        bar.showBadge("8", 0);
        assertEquals("8", badge.getText().toString());
        bar.dismissBadge(0);
        assertEquals(View.GONE, badge.getVisibility());
    }
}
