package com.zc.base.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;

public class ThemeUtil {

    /**
     * 根据上下文和属性id获取属性值res id
     *
     * @param context
     * @param attrid
     * @return
     */

    public static int getAttrsId(Context context, int attrid) {
        if (context == null) {
            return 0;
        } else {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(attrid, typedValue, true);// 比如获取R.attr.base_bg颜色
            // resourceId stays 0 when the attribute does not resolve to a resource, so a result of
            // 0 can mean either a null context or no match.
            return typedValue.resourceId;
        }
    }

    public static int getAttrsColor(Context context, int attrid) {
        if (context == null) {
            return 0;
        } else {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(attrid, typedValue, true);
            return context.getResources().getColor(typedValue.resourceId);
        }
    }

    public static int getResourcesID(Context ctx, String imageUrl) {
        int id = 0;
        if (null != ctx && !TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("local://")) {
            imageUrl = imageUrl.replace("local://", "").replace(".png", "");
            if (!TextUtils.isEmpty(imageUrl)) {
                String split[] = imageUrl.split("/");
                if (null != split) {

                    String path = "drawable";
                    if (split.length > 1) {
                        path = split[0];
                        imageUrl = split[1];
                    } else {
                        imageUrl = split[0];
                    }
                    id = ctx.getResources().getIdentifier(imageUrl, path, ctx.getPackageName());
                    if ("attr".equals(path)) {
                        // For the attr type, the id found names an attribute, which is then
                        // resolved through the theme to the resource it points at.
                        id = getAttrsId(ctx, id);
                    }
                }
            }
        }
        return id;
    }
}
