/*
 * Shows a four-tab bar with one TestFragment per tab, each given its tab index and a color. Tab
 * clicks switch fragments by hiding the previous one and showing or adding the chosen one.
 */
package com.ctrip.jzhao;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.ctrip.jzhao.base.ui.BaseActivity;

import java.util.ArrayList;

import org.devio.jtabbar.JBadge;
import org.devio.jtabbar.JImage;
import org.devio.jtabbar.JTabBar;
import org.devio.jtabbar.JTabEntity;
import org.devio.jtabbar.JText;

public class TestActivity extends BaseActivity {
    private JTabBar tabBar;
    private int selectPosition;
    /**
     * Indexed by tab position; it holds four fragments, matching the four tabs and the four
     * colors.
     */
    private ArrayList<Fragment> arrayListItem = new ArrayList<Fragment>();
    private Fragment mLastFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
    }

    private void init() {
        tabBar = (JTabBar) findViewById(R.id.tabBar);
        ArrayList<JTabEntity> data = new ArrayList<>();
        // Each tab entry uses the same icon for both states and only changes its text color when
        // selected, starting with a badge of "1".
        data.add(new JTabEntity.Builder()
                .setDefaultImage(JImage.of(R.drawable.ic_launcher))
                .setDefaultText(JText.of("首页", Color.parseColor("#939393")))
                .setBadge(JBadge.of("1"))
                .setSelectedImage(JImage.of(R.drawable.ic_launcher))
                .setSelectedText(JText.of("首页", Color.parseColor("#46c11b")))
                .create());
        data.add(new JTabEntity.Builder()
                .setDefaultImage(JImage.of(R.drawable.ic_launcher))
                .setDefaultText(JText.of("特惠活动", Color.parseColor("#939393")))
                .setBadge(JBadge.of("1"))
                .setSelectedImage(JImage.of(R.drawable.ic_launcher))
                .setSelectedText(JText.of("特惠活动", Color.parseColor("#46c11b")))
                .create());
        data.add(new JTabEntity.Builder()
                .setDefaultImage(JImage.of(R.drawable.ic_launcher))
                .setDefaultText(JText.of("客服", Color.parseColor("#939393")))
                .setBadge(JBadge.of("1"))
                .setSelectedImage(JImage.of(R.drawable.ic_launcher))
                .setSelectedText(JText.of("客服", Color.parseColor("#46c11b")))
                .create());
        data.add(new JTabEntity.Builder()
                .setDefaultImage(JImage.of(R.drawable.ic_launcher))
                .setDefaultText(JText.of("我的", Color.parseColor("#939393")))
                .setBadge(JBadge.of("1"))
                .setSelectedImage(JImage.of(R.drawable.ic_launcher))
                .setSelectedText(JText.of("我的", Color.parseColor("#46c11b")))
                .create());
        tabBar.setData(data);
        tabBar.setTabBarClickListener(new JTabBar.TabBarClickListener() {
            @Override
            public void itemClick(int position) {
                Toast.makeText(TestActivity.this, "你单击了：" + position, Toast.LENGTH_SHORT).show();
                switchToFragment(position);
            }
        });

        // Sets the badge on position 1, the second tab, to "8".
        tabBar.showBadge("8", 1);

        int[] colors = new int[]{
                Color.RED,
                Color.YELLOW,
                Color.BLUE,
                Color.GRAY,
        };
        // The bound of 4 must match the tab count and the colors array; a tab position beyond the
        // list makes switchToFragment throw IndexOutOfBoundsException.
        for (int i = 0; i < 4; i++) {
            TestFragment fragment = new TestFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("index", i);
            bundle.putInt("color", colors[i]);
            fragment.setArguments(bundle);
            arrayListItem.add(fragment);
        }
        // Selects the first fragment at start so one is visible before any click.
        switchToFragment(0);
    }

    /**
     * Fragments are added to the container on first selection and only hidden and shown
     * afterwards, so each keeps its page across switches. Example: moving from tab 0 to tab 2
     * hides fragment 0 and adds fragment 2; moving back hides 2 and shows 0.
     */
    private void switchToFragment(int position) {
        Fragment fragment = arrayListItem.get(position);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mLastFragment != null) {
            transaction.hide(mLastFragment);
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.fragmentContainer, fragment);
        }
        transaction.commit();
        // Updated right after commit, although the transaction itself runs asynchronously on the
        // main thread.
        mLastFragment = fragment;
        selectPosition = position;
    }


}
