/*
 * Shows each dialog and popup menu offered by com.zc.base's BaseBusinessUtil, and by the app's own
 * com.ctrip.jzhao.utils.BaseBusinessUtil, on a freshly set-up TestActivity, then checks texts,
 * colours, visibility and how each one closes. The listeners built by record and select append to
 * the shared calls list, each with an ":open" or ":closed" suffix, so one assertion on the list
 * shows both which callback ran and whether the dialog was already dismissed when it ran. After
 * every show call, shown() must run before any lookups, because it idles the main looper and
 * fetches the latest dialog.
 */
package com.zc.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ctrip.jzhao.TestActivity;
import com.zc.base.util.BaseBusinessUtil;
import com.zc.base.widget.OnSelectDialogListener;
import com.zc.base.widget.SelectDialog;
import com.zc.base.widget.SelectPopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The dialogs of com.zc.base, shown on an Activity of the app through both BaseBusinessUtil classes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DialogsTest {
    /**
     * Rebuilt before every test, so the finish() in one test cannot stop dialogs in the others.
     */
    private Activity activity;
    /**
     * Starts empty for each test, so assertions can compare it with an exact Arrays.asList of the
     * expected callbacks in order.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so its window exists before
        // any dialog attaches to it.
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    /** Records its name and whether the dialog was still open. */
    private View.OnClickListener record(final String name) {
        // Reads the latest dialog at click time, so ":closed" means the dialog was dismissed
        // before this listener ran.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calls.add(name + (ShadowDialog.getLatestDialog().isShowing() ? ":open" : ":closed"));
            }
        };
    }

    /**
     * Fails unless a dialog exists and is showing after the main looper has run any pending work.
     */
    private static Dialog shown() {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    /**
     * Buttons are TextViews too, so this also reads button labels, as the okBtn check further down
     * does.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void warningDialogShowsStyledTextAndOkClosesThenCalls() throws Exception {
        // The "main_color" argument becomes the OK button's text colour, which is checked below
        // against the same green that UtilsTest resolves for R.attr.main_color.
        BaseBusinessUtil.showWaringDialog(activity, "注意", "余额不足", "好的", "main_color", record("ok"), false);
        Dialog d = shown();
        assertEquals("注意", text(d, R.id.titleText));
        assertEquals("余额不足", text(d, R.id.contentText));
        assertEquals(Gravity.CENTER, ((TextView) d.findViewById(R.id.contentText)).getGravity());
        Button ok = (Button) d.findViewById(R.id.okBtn);
        assertEquals("好的", ok.getText().toString());
        assertEquals(0xff46c11b, ok.getCurrentTextColor());

        // This dialog ignores Back and closes only through its button.
        d.onBackPressed();
        assertTrue(d.isShowing());
        ok.performClick();
        assertFalse(d.isShowing());
        // ":closed" shows the dialog is dismissed before the caller's listener runs.
        assertEquals(Arrays.asList("ok:closed"), calls);
    }

    @Test
    public void appWarningDialogDefaultsAndTheChecksBeforeShowing() {
        // The one-argument form supplies the default title "提示" and the default button "确定".
        com.ctrip.jzhao.utils.BaseBusinessUtil.showWaringDialog(activity, "这是一段超过十二个字的较长提示内容");
        Dialog d = shown();
        assertEquals("提示", text(d, R.id.titleText));
        assertEquals("确定", text(d, R.id.okBtn));
        // The long content here is left-aligned, while the short content in the first test is
        // centred; the mask drops the vertical gravity bits.
        assertEquals(Gravity.LEFT, ((TextView) d.findViewById(R.id.contentText)).getGravity() & Gravity.LEFT);
        // Unlike the warning dialog in the first test, this one closes on Back.
        d.onBackPressed();
        assertFalse(d.isShowing());

        // empty content (4-argument form) and a finishing Activity show nothing
        com.ctrip.jzhao.utils.BaseBusinessUtil.showWaringDialog(activity, "提示", "", record("x"));
        // The latest dialog is still the old one, so the empty content showed nothing.
        assertSame(d, ShadowDialog.getLatestDialog());
        // finish() only marks the activity as finishing; the next call must see that and show
        // nothing.
        activity.finish();
        BaseBusinessUtil.showWaringDialog(activity, "提示", "内容", "好", record("x"));
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoDialogShowsContentAndKnownButton() {
        BaseBusinessUtil.showInfosDialog(activity, "已提交", record("info"));
        Dialog d = shown();
        assertEquals("已提交", text(d, R.id.contentText));
        assertEquals("知道了", text(d, R.id.okBtn));
        d.findViewById(R.id.okBtn).performClick();
        assertEquals(Arrays.asList("info:closed"), calls);
    }

    private OnSelectDialogListener select() {
        return new OnSelectDialogListener() {
            @Override
            public void onSelect(boolean ok) {
                calls.add(ok + (ShadowDialog.getLatestDialog().isShowing() ? ":open" : ":closed"));
            }
        };
    }

    @Test
    public void selectDialogColoursLabelsAndAnswersBeforeClosing() {
        // Each button argument is "label,#rrggbb": the cancel button comes first, then OK. The <b>
        // tags drop out of the plain string read back from the content view.
        SelectDialog.Builder builder = BaseBusinessUtil.selectDialog(activity, select(), "删除", "<b>确定</b>删除吗", "取消,#0000ff", "删除,#ff0000");
        Dialog d = shown();
        // The builder keeps the dialog it showed.
        assertSame(d, builder.getDialog());
        assertEquals("确定删除吗", text(d, R.id.contentText));
        Button ok = (Button) d.findViewById(R.id.okBtn);
        Button cancel = (Button) d.findViewById(R.id.cancelBtn);
        assertEquals("删除", ok.getText().toString());
        assertEquals(0xffff0000, ok.getCurrentTextColor());
        assertEquals("取消", cancel.getText().toString());
        assertEquals(0xff0000ff, cancel.getCurrentTextColor());
        ok.performClick();
        assertFalse(d.isShowing());

        // the caller's own layout, through the other overload
        BaseBusinessUtil.selectDialog(activity, R.layout.base_select_dialog_layout, select(), "标题", "内容", "否", "是");
        Dialog d2 = shown();
        d2.findViewById(R.id.cancelBtn).performClick();
        assertFalse(d2.isShowing());
        // Both entries end in ":open", so select listeners run before their dialog closes, the
        // reverse of the record listeners above.
        assertEquals(Arrays.asList("true:open", "false:open"), calls);
    }

    @Test
    public void threeButtonDialogHidesEmptyLabelsAndEachButtonClosesThenCalls() {
        // The empty second label hides btn_02 (GONE) while the other two buttons stay visible.
        BaseBusinessUtil.showMultDialog(activity, "选择方式", "拍照", "", "相册", record("1"), record("2"), record("3"));
        Dialog d = shown();
        assertEquals("选择方式", text(d, R.id.contentText));
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_01).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.btn_02).getVisibility());
        assertEquals("相册", text(d, R.id.btn_03));
        d.findViewById(R.id.btn_03).performClick();
        assertFalse(d.isShowing());
        // The third button closes the dialog and then calls only its own listener.
        assertEquals(Arrays.asList("3:closed"), calls);
    }

    @Test
    public void bottomMenuRowsDividersCancelAndOutsideTouch() {
        final List<String> picked = new ArrayList<String>();
        ArrayList<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();
        // Listeners are matched to row labels by index, so row 1 ("相册") must run the listener that
        // adds "b".
        for (final String s : new String[]{"a", "b", "c"}) {
            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    picked.add(s);
                }
            });
        }
        View parent = activity.getWindow().getDecorView();
        SelectPopupWindow menu = BaseBusinessUtil.selectPopDialog(activity, parent, new String[]{"拍照", "相册", "文件"}, listeners);
        ShadowLooper.idleMainLooper();
        assertTrue(menu.isShowing());
        LinearLayout list = (LinearLayout) menu.getContentView().findViewById(R.id.ly_list);
        assertEquals(3, list.getChildCount());
        // The first row hides its divider, and the third row shows one.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.gray_line).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.gray_line).getVisibility());
        list.getChildAt(1).findViewById(R.id.btn_item).performClick();
        assertEquals(Arrays.asList("b"), picked);
        menu.getContentView().findViewById(R.id.btn_cancel).performClick();
        assertFalse(menu.isShowing());

        SelectPopupWindow menu2 = BaseBusinessUtil.selectPopDialog(activity, parent, new String[]{"拍照"}, listeners);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        // An ACTION_OUTSIDE event sent to the popup's root view must dismiss the menu, just as a
        // touch outside it on a device would.
        menu2.getContentView().getRootView().dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(menu2.isShowing());
    }

    @Test
    public void loadingDialogOnePerActivityUpdatedThenForgotten() {
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                calls.add("cancel");
            }
        };
        BaseBusinessUtil.showLoadingDialog(activity, "加载中", onCancel);
        Dialog d = shown();
        assertEquals("加载中", text(d, R.id.loadingText));
        // A second call for the same activity reuses the dialog and only swaps its text; after
        // this call, Back no longer closes it.
        BaseBusinessUtil.showLoadingDialog(activity, "提交中", false);
        assertSame(d, shown());
        assertEquals("提交中", text(d, R.id.loadingText));
        d.onBackPressed();
        assertTrue(d.isShowing());
        BaseBusinessUtil.dismissDialog(activity);
        assertFalse(d.isShowing());
        // dismissDialog also removes the activity's entry from the static map, so a later call
        // builds a new dialog.
        assertFalse(BaseBusinessUtil.hashMap.containsKey(activity));

        // the app's util: a new dialog once the old one is gone, cancelled by Back
        com.ctrip.jzhao.utils.BaseBusinessUtil.showLoadingDialog(activity, "再次加载", onCancel);
        Dialog d2 = shown();
        assertNotSame(d, d2);
        d2.onBackPressed();
        // Dialog sends its cancel callback through a handler message, so the looper must be idled
        // before onCancel shows up in calls.
        ShadowLooper.idleMainLooper();
        assertFalse(d2.isShowing());
        assertEquals(Arrays.asList("cancel"), calls);
        // The entry stays in the map after a cancel until dissmissDialog is called.
        com.ctrip.jzhao.utils.BaseBusinessUtil.dissmissDialog(activity);
        assertFalse(com.ctrip.jzhao.utils.BaseBusinessUtil.hashMap.containsKey(activity));

        // a screen left while it loads is let go, its dialog closed
        ActivityController<TestActivity> left = Robolectric.buildActivity(TestActivity.class).setup();
        com.ctrip.jzhao.utils.BaseBusinessUtil.showLoadingDialog(left.get(), "加载中");
        Dialog d3 = shown();
        // Destroying the activity alone must close its loading dialog and remove its map entry.
        left.pause().stop().destroy();
        assertFalse(d3.isShowing());
        assertFalse(com.ctrip.jzhao.utils.BaseBusinessUtil.hashMap.containsKey(left.get()));
    }
}
