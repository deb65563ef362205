/*
 * Runs the phone-number, string, Base64-image, theme-lookup and view helpers against a
 * TestActivity, with no servers involved. Where the app's com.ctrip.jzhao.utils has its own
 * ThemeUtil or StringUtil, the same inputs are checked through both so that the two stay in
 * agreement.
 */
package com.zc.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.ctrip.jzhao.TestActivity;
import com.zc.base.util.AppViewUtil;
import com.zc.base.util.IZCPhoneNumUtil;
import com.zc.base.util.StringUtil;
import com.zc.base.util.ThemeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The utilities of com.zc.base and the app's own ThemeUtil / StringUtil.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    @Test
    public void phoneNumberNeedsElevenDigits() {
        // Eleven digits are valid; ten digits give the length message, a null gives the length
        // result, and eleven characters with a letter give RESULT_INCORRECT.
        assertEquals(IZCPhoneNumUtil.PhoneNum_Result.RESULT_CORRECT, IZCPhoneNumUtil.checkPhoneNum("13812345678"));
        assertEquals("请输入11位的手机号", IZCPhoneNumUtil.checkPhoneNum("1381234567").getMessage());
        assertEquals(IZCPhoneNumUtil.PhoneNum_Result.RESULT_INCORRECT_LENGTH, IZCPhoneNumUtil.checkPhoneNum(null));
        assertEquals(IZCPhoneNumUtil.PhoneNum_Result.RESULT_INCORRECT, IZCPhoneNumUtil.checkPhoneNum("1381234567a"));
    }

    @Test
    public void stringHelpersAndBase64Bitmap() {
        // emptyOrNull is true when any argument is empty and false when every argument has text.
        assertTrue(StringUtil.emptyOrNull("a", ""));
        assertFalse(com.ctrip.jzhao.utils.StringUtil.emptyOrNull("a", "b"));
        assertTrue(com.ctrip.jzhao.utils.StringUtil.strIsEmpty(new StringBuilder()));
        assertEquals(0, StringUtil.strLength(null));
        // Counts characters, so the four Chinese characters give 4, and null gives 0.
        assertEquals(4, StringUtil.strLength("手机号码"));

        // A 3×2 all-red PNG is encoded with Base64.DEFAULT, which adds line breaks, so the decode
        // must cope with them.
        Bitmap source = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap decoded = StringUtil.base64Bitmap(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        assertEquals(3, decoded.getWidth());
        assertEquals(2, decoded.getHeight());
        assertEquals(Color.RED, decoded.getPixel(1, 1));
        // Valid Base64 that is not an image decodes to null.
        assertNull(StringUtil.base64Bitmap(Base64.encodeToString("no image".getBytes(), Base64.DEFAULT)));
    }

    @Test
    public void themeLookupsInBothThemeUtils() {
        Activity a = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The opaque ARGB green that main_color resolves to in the activity's theme.
        int green = 0xff46c11b;
        assertEquals(green, ThemeUtil.getAttrsColor(a, R.attr.main_color));
        assertEquals(green, com.ctrip.jzhao.utils.ThemeUtil.getAttrsColor(a, R.attr.main_color));
        assertEquals(R.drawable.ic_launcher, ThemeUtil.getResourcesID(a, "local://ic_launcher.png"));
        assertEquals(R.layout.activity_main, com.ctrip.jzhao.utils.ThemeUtil.getResourcesID(a, "local://layout/activity_main.png"));
        // "attr/main_color" resolves to the colour resource R.color.main_color.
        assertEquals(R.color.main_color, ThemeUtil.getResourcesID(a, "local://attr/main_color"));
        assertEquals(R.color.main_color, com.ctrip.jzhao.utils.ThemeUtil.getResourcesID(a, "local://attr/main_color"));
        // Any other scheme, or a name with no matching resource, gives 0.
        assertEquals(0, ThemeUtil.getResourcesID(a, "http://ic_launcher.png"));
        assertEquals(0, com.ctrip.jzhao.utils.ThemeUtil.getResourcesID(a, "local://no_such_image.png"));
    }

    @Test
    public void viewHelpersOnAnActivity() {
        Activity a = Robolectric.buildActivity(TestActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        AppViewUtil.setText(root, R.id.tab_txt_title, "  首页 ");
        // The padded text comes back trimmed.
        assertEquals("首页", AppViewUtil.getText(a, R.id.tab_txt_title));
        AppViewUtil.setTextColor(a, R.id.tab_txt_title, Color.BLUE);
        assertEquals(Color.BLUE, ((TextView) a.findViewById(R.id.tab_txt_title)).getCurrentTextColor());
        assertEquals(View.GONE, AppViewUtil.setVisibility(a, R.id.tabBar, View.GONE).getVisibility());
        // Returns the view it changed, or null when the id is not in the activity.
        assertNull(AppViewUtil.setVisibility(a, R.id.okBtn, View.GONE));
        // A missing id reads as "".
        assertEquals("", AppViewUtil.getText(root, R.id.okBtn));
        float density = a.getResources().getDisplayMetrics().density;
        // Converts dp to pixels: 10 dp × density.
        assertEquals(10 * density, AppViewUtil.getDipDimenById(a, 10), 0.001f);
    }
}
