/*
 * Shows a full-screen popup menu that slides in from the bottom, with one button per string in
 * items and a cancel button. Each item view is inflated from item_alert_dialog and appended to
 * ly_list, and its button is wired to the listener at the same index in itemsOnClick. The cancel
 * button only dismisses the popup; the item buttons run just their given listeners.
 */
package com.zc.base.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zc.base.R;

import java.util.ArrayList;

/**
 * 自定义弹出菜单
 */
public class SelectPopupWindow extends PopupWindow {

	private Button btn_cancel;
	private LinearLayout ly_list;
	private View mMenuView;

	/**
	 * 按钮，下拉菜单弹出窗口
	 * 
	 * @param context
	 *            上下文
	 * @param items
	 *            下拉菜单 List
	 * @param itemsOnClick
	 *            Click List
	 */
	public SelectPopupWindow(Activity context, String[] items,
			ArrayList<View.OnClickListener> itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.alert_dialog, null);
		ly_list = (LinearLayout) mMenuView.findViewById(R.id.ly_list);

		// Clears anything the inflated layout already holds in the list container, so only the
		// given items appear.
		ly_list.removeAllViews();

		// itemsOnClick needs at least items.length entries, or get(i) throws
		// IndexOutOfBoundsException. An empty items array gives a menu with only the cancel
		// button.
		for (int i = 0; i < items.length; i++) {
			View itemView = inflater.inflate(R.layout.item_alert_dialog, null);
			Button button = (Button) itemView.findViewById(R.id.btn_item);
			View grayLine = itemView.findViewById(R.id.gray_line);
			// The first item hides its divider, so lines appear only between items.
			if (i == 0) {
				grayLine.setVisibility(View.GONE);
			}
			button.setText(items[i]);
			button.setOnClickListener(itemsOnClick.get(i));
			ly_list.addView(itemView);
		}

		// 动画效果 从底部推出
		mMenuView.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.push_bottom_in));

		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 销毁弹出框
				dismiss();
			}
		});
		// 设置SelectPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SelectPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SelectPopupWindow弹出窗体可点击
		this.setTouchable(true);
		// 设置SelectPopupWindow弹出窗体可聚焦
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xA0000000);
		// 设置半透明背景
		this.setBackgroundDrawable(dw);
	}

}
