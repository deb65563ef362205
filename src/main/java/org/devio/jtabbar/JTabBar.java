/*
 * Vertical tab bar. setData builds one JTabItem per JTabEntity into a horizontal row, adds an
 * optional top line, and then adds the row below it. Clicks go through TabClickListener into
 * selectItem, which resets the previous tab so only one shows its selected look. It then notifies
 * the registered TabBarClickListener. Positions given to selectItem, showBadge and dismissBadge
 * index the row's children, so they only work after setData.
 */
package org.devio.jtabbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public class JTabBar extends LinearLayout {

    private List<JTabEntity> tabEntities;
    private JTabItem currTab;
    private TabBarClickListener tabBarClickListener;
    private LinearLayout contentLayout;
    /**
     * Starts at 0, so createTabItem shows the first tab as selected.
     */
    private int selection = 0;
    /**
     * This one params object is shared by every tab item and by the row itself, and setData
     * changes it before any view is added.
     */
    private LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    private View topLineView;
    private JTopLine topLine;

    public List<JTabEntity> getTabEntities() {
        return tabEntities;
    }

    public void setTabEntities(List<JTabEntity> tabEntities) {
        this.tabEntities = tabEntities;
    }

    public TabBarClickListener getTabBarClickListener() {
        return tabBarClickListener;
    }

    public void setTopLine(JTopLine topLine) {
        this.topLine = topLine;
    }

    public void setTabBarClickListener(TabBarClickListener tabBarClickListener) {
        this.tabBarClickListener = tabBarClickListener;
    }

    public JTabBar(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        this.setClipChildren(false);
        this.setClipToPadding(false);
        initContentLayout(context);
    }

    /**
     * Reads the top line's color and height from the JTabBar styleable attributes. The height
     * defaults to JTopLine's dp height converted to pixels. A top line is therefore always created
     * here, whereas the code-only constructor leaves it null until setTopLine is called.
     */
    public JTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ty = context.obtainStyledAttributes(attrs, R.styleable.JTabBar);
        int topLineColor = ty.getColor(R.styleable.JTabBar_top_line_color, JTopLine.DEFAULT_COLOR);
        int topLineHeight = ty.getDimensionPixelSize(R.styleable.JTabBar_top_line_height, Utils.dip2px(context,JTopLine.DEFAULT_HEIGHT));
        ty.recycle();
        topLine = JTopLine.of(topLineColor, topLineHeight);

        setOrientation(LinearLayout.VERTICAL);
        this.setClipChildren(false);
        this.setClipToPadding(false);
        initContentLayout(context);
    }


    /**
     * Clipping is turned off, as on the bar itself, so children may draw outside their bounds. The
     * row is only attached in setData.
     */
    private void initContentLayout(Context context) {
        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(HORIZONTAL);
        this.contentLayout.setClipChildren(false);
        this.contentLayout.setClipToPadding(false);

    }

    /**
     * The position must name an existing child, because getChildAt returns null for anything out
     * of range.
     */
    public void selectItem(int position) {
        if (currTab != null) {
            currTab.reset();
        }
        JTabItem tabSelected = (JTabItem) contentLayout.getChildAt(position);
        tabSelected.select();
        currTab = tabSelected;
        selection = position;
    }

    public void showBadge(String hint, int position) {
        JTabItem tabItem = (JTabItem) contentLayout.getChildAt(position);
        tabItem.showBadge(hint);
    }

    public void dismissBadge(int position) {
        JTabItem tabItem = (JTabItem) contentLayout.getChildAt(position);
        tabItem.dismissBadge();
    }

    /**
     * Uses the bar's own layout params, so the bar must already have them with a usable height.
     * For example, 150 px plus 15 dp (45 px at 3x density) makes each item 195 px tall.
     */
    public void setData(List<JTabEntity> entities) {
        layoutParams.weight = 1;
        layoutParams.rightMargin = 2;
        layoutParams.height = getLayoutParams().height + Utils.dip2px(getContext(), 15);
        layoutParams.gravity = Gravity.BOTTOM;
        this.tabEntities = entities;
        for (int i = 0; i < entities.size(); i++) {
            JTabItem tabItem = createTabItem(entities.get(i), i);
            contentLayout.addView(tabItem, i, layoutParams);
        }
        // Added before the row so the line sits above the tabs in this vertical layout.
        initTopLine();
        addView(contentLayout, layoutParams);
    }

    private void initTopLine() {
        if (topLine != null) {
            topLineView = new View(getContext());
            topLine.topLineDisplay(topLineView);
            addView(topLineView);
        }
    }


    /**
     * The tab whose index equals selection is selected and remembered as currTab; every other tab
     * gets its default look.
     */
    private JTabItem createTabItem(JTabEntity entity, int i) {
        JTabItem tabLayout = new JTabItem(getContext(), entity, i);
        if (selection == i) {
            currTab = tabLayout;
            tabLayout.select();
        } else {
            tabLayout.reset();
        }

        tabLayout.setOnClickListener(new TabClickListener());
        return tabLayout;
    }

    public class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicking the tab that is already selected does nothing and does not notify the
            // listener.
            int positionClick = ((JTabItem) v).getPosition();
            if (positionClick != selection) {
                selectItem(positionClick);
                if (tabBarClickListener != null) {
                    tabBarClickListener.itemClick(positionClick);
                }
            }
        }
    }

    public interface TabBarClickListener {
        void itemClick(int position);

    }


}
