/*
 * Shows warning and loading dialogs for an Activity through static calls. Each shorter warning
 * overload passes defaults to one of three full showWaringDialog variants. Those build a fresh
 * WaringDialog.Builder, show it, and then set content, title and, where given, button text, style
 * and cancelability. Loading dialogs are reused instead: showLoadingDialog only updates the text
 * while the stored dialog is still showing. Exceptions raised inside the dialog code are printed,
 * not thrown.
 */
package com.ctrip.jzhao.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.zc.base.widget.LoadingDialog;
import com.zc.base.widget.WaringDialog;

import java.util.HashMap;

/**
 * Static helpers for warning and loading dialogs. Loading dialog builders are kept per Activity in
 * hashMap. Entries leave it through dissmissDialog, which IZCBaseActivity also calls when it is
 * destroyed, or by being replaced.
 */
public class BaseBusinessUtil {
    // <Activity,LoadingDialogCom>
    public static HashMap<Activity, LoadingDialog.Builder> hashMap = new HashMap<>();

    /**
     * 显示确认弹框,不需要额外的逻辑添加内容
     *
     * @param act
     * @param content
     */
    public static void showWaringDialog(Activity act, String content) {
        // Fills in the default title and no click listener.
        showWaringDialog(act, "提示", content, null);
    }

    public static void showWaringDialog(Activity act, String title, String content) {
        showWaringDialog(act, title, content, null);
    }

    public static void showWaringDialog(Activity act, String content, View.OnClickListener onClickListener) {
        showWaringDialog(act, "提示", content, onClickListener);
    }

    /**
     * 显示确认弹框
     *
     * @param act
     * @param content
     * @param title
     * @param onClickListener
     */
    public static void showWaringDialog(Activity act, String title, String content, View.OnClickListener onClickListener) {
        // Nothing is shown for a null or finishing Activity, or when content is null or has empty
        // text; the two longer full variants below skip the content check.
        if (act == null || act.isFinishing() || !StringUtil.strIsNotEmpty(content)) return;
        WaringDialog.Builder builderCom = null;
        try {
            if (builderCom == null) {
                builderCom = new WaringDialog.Builder(act, onClickListener);
                // The dialog is created and shown first, and content and title are set on the
                // builder afterwards.
                builderCom.create().show();
            }
            builderCom.show();
            builderCom.setContent(content);
            builderCom.setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示确认弹框
     *
     * @param act
     * @param title
     * @param content
     * @param onClickListener
     */
    public static void showWaringDialog(Activity act, String title, String content, String okString, View.OnClickListener onClickListener) {
        // Delegates with canCancel true, so the dialog stays cancelable.
        showWaringDialog(act, title, content, okString, onClickListener, true);
    }

    /**
     * 显示确认弹框
     *
     * @param act
     * @param title
     * @param content
     * @param onClickListener
     */
    public static void showWaringDialog(Activity act, String title, String content, String okString, View.OnClickListener onClickListener, boolean canCancel) {
        // Unlike the four-argument variant, empty or null content does not stop the dialog here.
        if (act == null || act.isFinishing()) return;
        WaringDialog.Builder builderCom = null;
        try {
            if (builderCom == null) {
                builderCom = new WaringDialog.Builder(act, onClickListener);
                builderCom.create().show();
            }
            builderCom.show();
            builderCom.setContent(content);
            builderCom.setTitle(title);
            // Button text and cancelability are applied after the dialog is already showing.
            builderCom.setOkString(okString);
            builderCom.setCancelable(canCancel);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示确认弹框
     *
     * @param act
     * @param title
     * @param content
     * @param onClickListener
     */
    public static void showWaringDialog(Activity act, String title, String content, String okString, String btnStyle, View.OnClickListener onClickListener) {
        // Delegates with canCancel true.
        showWaringDialog(act, title, content, okString, btnStyle, onClickListener, true);
    }

    /**
     * 显示确认弹框
     *
     * @param act
     * @param title
     * @param content
     * @param onClickListener
     */
    public static void showWaringDialog(Activity act, String title, String content, String okString, String btnStyle, View.OnClickListener onClickListener, boolean canCancel) {
        if (act == null || act.isFinishing()) return;
        WaringDialog.Builder builderCom = null;
        try {
            if (builderCom == null) {
                builderCom = new WaringDialog.Builder(act, onClickListener);
                builderCom.create().show();
            }
            builderCom.show();
            builderCom.setContent(content);
            builderCom.setTitle(title);
            builderCom.setOkString(okString);
            // The button style is the only setting added over the six-argument variant.
            builderCom.setBtnStyle(btnStyle);
            builderCom.setCancelable(canCancel);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 接口访问动画弹框
     *
     * @param act
     * @param content
     */
    public static void showLoadingDialog(Activity act, String content) {
        // Defaults are cancelable and no cancel listener.
        showLoadingDialog(act, content, true, null);
    }

    public static void showLoadingDialog(Activity act, String content, boolean cancelable) {
        showLoadingDialog(act, content, cancelable, null);
    }

    public static void showLoadingDialog(Activity act, String content, DialogInterface.OnCancelListener cancelListener) {
        // Passing a cancel listener keeps the dialog cancelable.
        showLoadingDialog(act, content, true, cancelListener);

    }


    public static void showLoadingDialog(Activity act, String content, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        try {
            // Returns quietly for a null or finishing Activity, inside the try like the rest.
            if (act == null || act.isFinishing()) return;
            LoadingDialog.Builder builderCom = hashMap.get(act);
            // A new builder is made when none is stored, its dialog was never created, or it has
            // stopped showing. For example, after the user cancels, the next call replaces the
            // stale entry. Otherwise the showing dialog just gets the new text, so repeated calls
            // do not stack dialogs.
            if (builderCom == null || builderCom.getDialog() == null || !builderCom.getDialog().isShowing()) {
                builderCom = new LoadingDialog.Builder(act);
                // The listener is attached only to a new builder; when a dialog is reused, the
                // listener passed in is ignored and the first one stays.
                if (cancelListener != null)
                    builderCom.setOnCancelListener(cancelListener);
                builderCom.create().show();
                builderCom.setContent(content);
                // Storing under the Activity key replaces any stale builder kept for it.
                hashMap.put(act, builderCom);
            } else {
                builderCom.setContent(content);
            }
            // Cancelability is set on both paths, so a later call can change it on a dialog that
            // is already showing.
            builderCom.setCancelable(cancelable);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dismisses the Activity's loading dialog, if one is stored, and forgets it.
     */
    public static void dissmissDialog(Activity act) {
        LoadingDialog.Builder builderCom = null;
        try {
            builderCom = hashMap.get(act);
            if (builderCom != null) {
                builderCom.setdismiss();
            }
            // The entry is removed even when no builder was found, so the map keeps no reference
            // to this Activity afterwards.
            hashMap.remove(act);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
