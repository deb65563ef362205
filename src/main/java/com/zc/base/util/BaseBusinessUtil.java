/*
 * Static entry points that show the module's dialogs and popups from an Activity: warning, info,
 * loading, select and three-button dialogs, plus a bottom popup menu. Most overloads only fill in
 * defaults and forward to one full variant. That variant checks that the activity exists and is
 * not finishing, builds a fresh builder, shows it, and then applies text and flags. Loading
 * dialogs work differently: their builders are kept per activity in hashMap, so repeated calls
 * update one dialog, and dismissDialog must be called to close it and drop the entry. Exceptions
 * from building or showing are caught and printed, not thrown to the caller.
 */
package com.zc.base.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.zc.base.R;
import com.zc.base.widget.InfosDialog;
import com.zc.base.widget.LoadingDialog;
import com.zc.base.widget.MultButtonDialog;
import com.zc.base.widget.OnSelectDialogListener;
import com.zc.base.widget.SelectDialog;
import com.zc.base.widget.SelectPopupWindow;
import com.zc.base.widget.WaringDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 常用对话框
 *
 */

public class BaseBusinessUtil {

    /**
     * Maps each activity to the loading dialog builder last shown for it. It is written by
     * showLoadingDialog and cleared only by dismissDialog, so an entry keeps its activity
     * reference until that call. HashMap is not synchronized.
     */
    public static HashMap<Activity, LoadingDialog.Builder> hashMap = new HashMap<Activity, LoadingDialog.Builder>();

    /**
     * 显示常用基础提示对话框
     *
     * @param activity
     * @param content
     */
    public static void showWaringDialog(final Activity activity, final String content) {
        // Uses a fixed default title and no click listener.
        showWaringDialog(activity, "提示", content, null);
    }

    /**
     * 显示常用基础提示对话框
     *
     * @param activity
     * @param title
     * @param content
     */
    public static void showWaringDialog(final Activity activity, final String title, final String content) {
        showWaringDialog(activity, title, content, null);
    }

    /**
     * 显示常用基础提示对话框
     *
     * @param activity
     * @param content
     */
    public static void showWaringDialog(final Activity activity, final String content,
                                        final View.OnClickListener onClickListener) {
        showWaringDialog(activity, "提示", content, onClickListener);
    }

    /**
     * 显示常用基础提示对话框
     *
     * @param activity
     * @param title
     * @param content
     * @param onClickListener
     */
    public static void showWaringDialog(final Activity activity, final String title, final String content,
                                        final View.OnClickListener onClickListener) {
        // Of the warning variants, only this one also skips the dialog when content is null or
        // empty, checked through StringUtil.strIsNotEmpty; the okStr variants below show the
        // dialog regardless.
        if (activity != null && !activity.isFinishing() && StringUtil.strIsNotEmpty(content)) {
            WaringDialog.Builder builderCom = null;
            try {
                if (builderCom == null) {
                    builderCom = new WaringDialog.Builder(activity, onClickListener);
                    // The dialog is created and shown first; content and title are set on the
                    // already visible dialog afterwards.
                    builderCom.create().show();
                }
                builderCom.show();
                builderCom.setContent(content);
                builderCom.setTitle(title);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示常用基础提示对话框
     *
     * @param activity
     * @param title
     * @param content
     * @param okStr
     * @param onClickListener
     */
    public static void showWaringDialog(final Activity activity, final String title, final String content,
                                        final String okStr, final View.OnClickListener onClickListener) {
        // Defaults to cancelable, so the back key or an outside tap closes the dialog.
        showWaringDialog(activity, title, content, okStr, onClickListener, true);
    }

    /**
     * 显示常用基础提示对话框
     *
     * @param activity
     * @param title
     * @param content
     * @param okStr
     * @param onClickListener
     * @param isCencel 点击屏幕外，或返回键，是否关闭
     */
    public static void showWaringDialog(final Activity activity, final String title, final String content,
                                        final String okStr, final View.OnClickListener onClickListener, boolean isCencel) {
        // Unlike the four-argument variant, an empty content does not stop the dialog from
        // showing.
        if (activity != null && !activity.isFinishing()) {
            WaringDialog.Builder builderCom = null;
            try {
                if (builderCom == null) {
                    builderCom = new WaringDialog.Builder(activity, onClickListener);
                    builderCom.create().show();
                }
                builderCom.show();
                builderCom.setContent(content);
                builderCom.setTitle(title);
                builderCom.setOkString(okStr);
                builderCom.setCancelable(isCencel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示常用基础提示对话框
     *
     * @param activity
     * @param title
     * @param content
     * @param okStr
     * @param onClickListener
     */
    public static void showWaringDialog(final Activity activity, final String title, final String content,
                                        final String okStr, final String btnStyle, final View.OnClickListener onClickListener) {
        // Forwards with cancelable set to true.
        showWaringDialog(activity, title, content, okStr, btnStyle, onClickListener, true);
    }

    /**
     * 显示常用基础提示对话框
     *
     * @param activity
     * @param title
     * @param content
     * @param okStr
     * @param onClickListener
     * @param isCencel 点击屏幕外，或返回键，是否关闭
     */
    public static void showWaringDialog(final Activity activity, final String title, final String content,
            final String okStr, final String btnStyle, final View.OnClickListener onClickListener, boolean isCencel) {
        if (null != activity && !activity.isFinishing()) {
            WaringDialog.Builder builderCom = null;
            try {
                if (builderCom == null) {
                    builderCom = new WaringDialog.Builder(activity, onClickListener);
                    builderCom.create().show();
                }
                builderCom.show();
                builderCom.setContent(content);
                builderCom.setTitle(title);
                builderCom.setOkString(okStr);
                // btnStyle is passed through as is; WaringDialog.Builder decides what it means.
                builderCom.setBtnStyle(btnStyle);
                builderCom.setCancelable(isCencel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示提示信息对话框
     *
     * @param activity
     * @param content
     */
    public static void showInfosDialog(final Activity activity, final String content) {
        // Forwards with no click listener; the next overload then supplies a fixed default button
        // label.
        showInfosDialog(activity, content, null);
    }

    /**
     * 显示提示信息对话框
     *
     * @param activity
     * @param content
     */
    public static void showInfosDialog(final Activity activity, final String content,
                                       final View.OnClickListener onClickListener) {
        showInfosDialog(activity, content, "知道了", onClickListener);
    }

    /**
     * 显示提示信息对话框
     *
     * @param activity
     * @param content
     */
    public static void showInfosDialog(final Activity activity, final String content, final String okStr,
                                       final View.OnClickListener onClickListener) {
        // Each call builds and shows a new dialog and keeps no reference to it, so repeated calls
        // produce separate dialogs.
        if (activity != null && !activity.isFinishing()) {
            InfosDialog.Builder builderCom = null;
            try {
                if (builderCom == null) {
                    builderCom = new InfosDialog.Builder(activity, onClickListener);
                    builderCom.create().show();
                }
                builderCom.show();
                builderCom.setContent(content);
                builderCom.setOkString(okStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 公共调用loading对话框
     *
     * @param activity
     * @param message
     */
    public static void showLoadingDialog(Activity activity, String message) {
        // Cancelable by default, with no cancel listener.
        showLoadingDialog(activity, message, true, null);
    }

    /**
     * 公共loading对话框
     *
     * @param activity
     * @param message
     * @param cancle 点击屏幕外，或返回键，是否关闭
     */
    public static void showLoadingDialog(Activity activity, String message, boolean cancle) {
        showLoadingDialog(activity, message, cancle, null);
    }

    /**
     * loading显示
     *
     * @param activity
     * @param message
     * @param cancelListener
     */
    public static void showLoadingDialog(final Activity activity, String message,
                                         DialogInterface.OnCancelListener cancelListener) {
        showLoadingDialog(activity, message, true, cancelListener);
    }

    /**
     * loading显示
     *
     * @param activity
     * @param message
     * @param isCancel 点击屏幕外，或返回键，是否关闭
     * @param cancelListener
     */
    public static void showLoadingDialog(final Activity activity, final String message, final boolean isCancel,
                                         final DialogInterface.OnCancelListener cancelListener) {
        try {
            if (activity != null && !activity.isFinishing()) {
                LoadingDialog.Builder builderCom = hashMap.get(activity);
                // The stored builder is reused only while its dialog is still showing, and then
                // only the message changes. If there is no entry, or the earlier dialog was
                // cancelled or dismissed, a new builder replaces the entry. The cancel listener is
                // attached only when a new builder is made, so on reuse the listener argument is
                // ignored.
                if (builderCom == null || builderCom.getDialog() == null || !builderCom.getDialog().isShowing()) {
                    builderCom = new LoadingDialog.Builder(activity);
                    if (cancelListener != null) {
                        builderCom.setOnCancelListener(cancelListener);
                    }
                    builderCom.create().show();
                    builderCom.setContent(message);
                    hashMap.put(activity, builderCom);
                } else {
                    builderCom.setContent(message);
                }
                // Runs in both branches, so a later call can switch an open loading dialog between
                // cancelable and not cancelable.
                builderCom.setCancelable(isCancel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 关闭弹出hud对话框
     */
    public static void dismissDialog(Activity activity) {
        try {
            // When no builder is stored, nothing is dismissed and the remove does nothing. If
            // setdismiss throws, the catch skips the remove, so the entry stays in the map.
            LoadingDialog.Builder builderCom = hashMap.get(activity);
            if (builderCom != null) {
                builderCom.setdismiss();
            }
            hashMap.remove(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 自定义view的selectdialog
     */
    public static void selectDialog(final Activity activity, int layoutID, OnSelectDialogListener listener, final String title, final String content, final String cancelStr, final String okStr) {
        // Returns quietly when the activity is gone. Unlike the overloads that use the default
        // layout, this variant hands no builder back to the caller.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            SelectDialog.Builder builder = null;
            if (null == builder) {
                // layoutID is handed to SelectDialog.Builder, so callers can supply their own
                // layout.
                builder = new SelectDialog.Builder(activity, layoutID);
                builder.create().show();
            }
            builder.show();
            builder.setTitle(title);
            builder.setContent(content);
            builder.setOkString(okStr);
            builder.setCancelString(cancelStr);
            builder.setListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义view的selectdialog
     */
    public static SelectDialog.Builder selectDialog(final Activity activity, OnSelectDialogListener listener, final String title, final String content, final String cancelStr, final String okStr) {
       // Forwards with cancelable set to true.
       return selectDialog(activity,listener,title,content,cancelStr,okStr,true);
    }

    /**
     * 自定义view的selectdialog
     */
    public static SelectDialog.Builder selectDialog(final Activity activity, OnSelectDialogListener listener, final String title, final String content, final String cancelStr, final String okStr,boolean isCancel) {
        // Returns null when the activity is gone or any step throws, so callers must check for
        // null before using the builder.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        try {
            SelectDialog.Builder builder = null;
            if (null == builder) {
                // Uses the module's base_select_dialog_layout.
                builder = new SelectDialog.Builder(activity, R.layout.base_select_dialog_layout);
                builder.create().show();
            }
            builder.show();
            builder.setTitle(title);
            builder.setContent(content);
            builder.setOkString(okStr);
            builder.setCancelString(cancelStr);
            builder.setListener(listener);
            builder.setCancelable(isCancel);
            // The builder is returned after the dialog is shown, so callers can still change the
            // visible dialog.
            return builder;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 底部弹出
     */
    public static SelectPopupWindow selectPopDialog(final Activity activity, View parentView, final String[] strArray, final ArrayList<View.OnClickListener> listener) {
        // This method has no activity check; any exception from construction or showing is caught,
        // and then null is returned.
        SelectPopupWindow menuWindow = null;
        try {
            menuWindow = new SelectPopupWindow(activity, strArray, listener);
            // Anchored at the bottom centre of the window that parentView belongs to, with no
            // offset.
            menuWindow.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // A final copy is needed because the anonymous listener can only capture effectively
            // final locals, and menuWindow is reassigned in the catch.
            final SelectPopupWindow temoMenuWindow = menuWindow;
            menuWindow.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_OUTSIDE touches dismiss the popup and are consumed; every other event
                    // returns false and goes on to normal handling.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        temoMenuWindow.dismiss();
                        return true;
                    }
                    return false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            menuWindow = null;
        }
        return menuWindow;
    }

    /**
     * button是3个的dialog
     *
     * @param activity
     * @param title
     * @param onClickListener1
     * @param onClickListener2
     * @param onClickListener3
     */
    public static void showMultDialog(Activity activity, String title, String string1, String string2, String string3, View.OnClickListener onClickListener1, View.OnClickListener onClickListener2, View.OnClickListener onClickListener3) {
        // Forwards with cancelable set to true.
        showMultDialog(activity, title, string1, string2, string3, onClickListener1, onClickListener2, onClickListener3, true);
    }

    /**
     * button是3个的dialog
     *
     * @param activity
     * @param title
     * @param onClickListener1
     * @param onClickListener2
     * @param onClickListener3
     * @param isCancel 点击屏幕外，或返回键，是否关闭
     */
    public static void showMultDialog(Activity activity, String title, String string1, String string2, String string3, View.OnClickListener onClickListener1, View.OnClickListener onClickListener2, View.OnClickListener onClickListener3, boolean isCancel) {
        if (null != activity && !activity.isFinishing()) {
            MultButtonDialog.Builder builderCom = null;
            try {
                if (builderCom == null) {
                    // Button labels and listeners are given in matching order: string1 pairs with
                    // onClickListener1, and so on.
                    builderCom = new MultButtonDialog.Builder(activity, string1, string2, string3, onClickListener1, onClickListener2, onClickListener3);
                    builderCom.create().show();
                }
                builderCom.show();
                // The title argument is shown through setContent; there is no separate title call.
                builderCom.setContent(title);
                builderCom.setCancelable(isCancel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
