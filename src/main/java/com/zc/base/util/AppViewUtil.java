/*
 * Static helpers for views: measuring text, testing a point against a view's on-screen bounds,
 * reading resources and dimensions, and finding views by id under an Activity or a parent View.
 * The id-based setters and getters for listeners, text, colour and visibility all go through the
 * two findViewById overloads, so they share the same lookup scope.
 */
package com.zc.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

public class AppViewUtil {


	/**
	 * Only the text size is copied into a fresh TextPaint, so the typeface, letter spacing and
	 * other settings of paint do not affect the measured width.
	 */
	public static float getTxtWidth(String txt, Paint paint) {
		TextPaint p = new TextPaint();
		p.setTextSize(paint.getTextSize());
		float width = Layout.getDesiredWidth(txt, p);
		return width;
	}

	/**
	 * 判断触摸点是不是在指定的控件内部
	 *
	 * @param v
	 * @param x
	 * @param y
	 * @return
	 */
	public static boolean constansPoint(View v, int x, int y) {
		// Bounds come from getLocationOnScreen, so x and y must be screen coordinates, such as
		// MotionEvent raw values. A view at (100, 200) sized 50 by 40 gives the rectangle 100..150
		// by 200..240. Rect.contains includes left and top but excludes right and bottom, so (150,
		// 220) is outside.
		Rect rect = new Rect();
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		rect.top = location[1];
		rect.bottom = rect.top + v.getHeight();
		rect.left = location[0];
		rect.right = rect.left + v.getWidth();
		return rect.contains(x, y);
	}

	/**
	 * 获取指定的控件在屏幕中的位置
	 * @param v
	 * @return
	 */
	public static Rect getViewRectInWindow(View v) {
		// Builds the same rectangle as constansPoint, also in screen coordinates.
		Rect rect = new Rect();
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		rect.top = location[1];
		rect.bottom = rect.top + v.getHeight();
		rect.left = location[0];
		rect.right = rect.left + v.getWidth();
		return rect;
	}

	/**
	 * 根据资源id获取一个Drawable对象
	 * @param context
	 * @param drawableId
	 * @return
	 */
	public static Drawable getDrawableById(Context context, int drawableId) {
		return context.getResources().getDrawable(drawableId);
	}

	/**
	 * 根据资源id获取一个颜色值
	 * @param context
	 * @param colorId
	 * @return
	 */
	public static int getColorById(Context context, int colorId) {
		return context.getResources().getColor(colorId);
	}

	/**
	 * 根据给定的dip值和当前设备的屏幕参数设置获取像素大小值
	 * @param context
	 * @param dipValue
	 * @return
	 */
	public static float getDipDimenById(Context context,
			int dipValue) {
		// Scales by display density: at a density of 2.0, 10 dip becomes 20.0 pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources()
				.getDisplayMetrics());
	}

	/**
	 * 根据给定的像素值和当前设备的屏幕参数设置获取像素大小值
	 * @param context
	 * @param pxValue
	 * @return
	 */
	public static float getPxDimenById(Context context,
			int pxValue) {

		// The pixel unit is not scaled, so this returns pxValue unchanged as a float.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, pxValue, context.getResources()
				.getDisplayMetrics());
	}

	/**
	 * 通过view对象，根据其上关联的控件的id查找该id所指向的控件对象
	 * @param v
	 * @param id
	 * @return
	 */
	public static final View findViewById(View v, int id) {
		return v.findViewById(id);
	}

	/**
	 * 根据Activity对象，通过控件的id得到想要的控件对象
	 * @param activity
	 * @param id
	 * @return
	 */
	public static final View findViewById(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/**
	 * 	为指定的控件设置OnClickListener事件监听
	 * @param v
	 * @param id
	 * @param l
	 * @return
	 */
	public static final View setClickListener(View v, int id, View.OnClickListener l) {
		View view = findViewById(v, id);
		// For a missing id, findViewById returns null and this call then throws
		// NullPointerException.
		view.setOnClickListener(l);
		return view;
	}

	public static final View setClickListener(Activity activity, int id, View.OnClickListener l) {
		View view = findViewById(activity, id);
		view.setOnClickListener(l);
		return view;
	}

	public static final TextView setText(View v, int id, CharSequence text) {
		// The cast throws ClassCastException if the id names a view that is not a TextView; the
		// same holds for the other TextView helpers below.
		TextView view = (TextView) findViewById(v, id);
		view.setText(text);
		return view;
	}

	/***
	 * 设置文字颜色
	 * @param a
	 * @param id
	 * @param color
	 * @return
	 */
	public static final TextView setTextColor(Activity a, int id, int color) {
		TextView view = (TextView) findViewById(a, id);
		view.setTextColor(color);
		return view;
	}

	/***
	 * 设置文字颜色
	 * @param a
	 * @param id
	 * @param color
	 * @return
	 */
	public static final TextView setTextColor(View v, int id, int color) {
		TextView view = (TextView) findViewById(v, id);
		view.setTextColor(color);
		return view;
	}

	public static final TextView setText(Activity a, int id,
			CharSequence text) {
		TextView view = (TextView) findViewById(a, id);
		view.setText(text);
		return view;
	}

	public static final CharSequence getText(View v, int id) {
		TextView text = (TextView) findViewById(v, id);
		return getText(text);
	}

	public static final CharSequence getText(Activity a, int id) {
		TextView view = (TextView) findViewById(a, id);
		return getText(view);
	}

	public static final CharSequence getText(final TextView textView) {
		// A missing view yields an empty string; otherwise the text is trimmed of surrounding
		// whitespace and returned as a String.
		return textView == null ? "" : textView.getText().toString().trim();
	}

	public static final void setChecked(View v, boolean isChecked) {
		// Views that do not implement Checkable are left unchanged.
		if (v instanceof Checkable) {
			((Checkable) v).setChecked(isChecked);
		}
	}

	/**
	 * 设置指定id的控件的显示状态
	 * 
	 * @param a
	 * @param id
	 * @param visibility
	 * @return 该控件实例
	 */
	public static View setVisibility(Activity a, int id, int visibility) {
		View v = findViewById(a, id);
		// Unlike the text and click helpers, this one tolerates a missing view and returns null.
		if (v != null) {
			v.setVisibility(visibility);
		}
		return v;
	}

	/**
	 * 设置指定id的控件的显示状态
	 * 
	 * @param v
	 * @param id
	 * @param visibility
	 * @return 该控件实例
	 */
	public static View setVisibility(View v, int id, int visibility) {
		View tempV = findViewById(v, id);
		if (tempV != null) {
			tempV.setVisibility(visibility);
		}
		return tempV;
	}


}
