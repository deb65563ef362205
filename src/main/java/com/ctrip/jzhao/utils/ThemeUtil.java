package com.ctrip.jzhao.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;

public class ThemeUtil {

    /**
     * 获取当前皮肤资源Id
     * @param context
     * @param attr 对应的attrId
     * @return 资源id
     */
    public static int getAttrsId(Context context, int attr) {
        if (context == null) {
            return 0;
        } else {
            TypedValue typedValue = new TypedValue();
            // The true flag follows references, so resourceId is the final resource; if the
            // attribute is not found it stays at its initial 0.
            context.getTheme().resolveAttribute(attr, typedValue, true);
            return typedValue.resourceId;
        }
    }

    /**
     * 根据attrId获取颜色
     * @param context
     * @param attr 对应id
     * @return 颜色值
     */
    public static int getAttrsColor(Context context, int attr) {
        if (context == null) {
            return 0;
        } else {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(attr, typedValue, true);
            // An attribute that does not resolve leaves resourceId at 0, which Resources.getColor
            // does not accept, so that case throws here instead of returning 0.
            return context.getResources().getColor(typedValue.resourceId);
        }
    }

    /**
     * 根据resPath获取资源id
     *
     * @param ctx
     * @param resPath 资源路径
     * @return
     */
    public static int getResourcesID(Context ctx, String resPath) {
        if (ctx == null) return 0;
        if (TextUtils.isEmpty(resPath)) return 0;
        if (!resPath.startsWith("local://")) return 0;
        int id = 0;
        String dcpId = resPath.replace("local://", "").replace(".png", "");
        if (!TextUtils.isEmpty(dcpId)) {
            String[] infos = dcpId.split("/");
            if (infos != null) {
                String fileName = infos[0];
                String resType = "drawable";
                // With a slash, the first part is the resource type and the second the name:
                // "attr/icon_bg" gives type attr and name icon_bg, while a bare "logo" keeps type
                // drawable. Parts after the second are ignored.
                if (infos != null && infos.length > 1) {
                    resType = infos[0];
                    fileName = infos[1];
                }
                id = ctx.getResources().getIdentifier(fileName, resType, ctx.getPackageName());
                // For type attr the looked-up id is an attribute id, so it goes through the theme
                // to get the resource the attribute points at.
                if ("attr".equals(resType)) {
                    id = getAttrsId(ctx, id);
                }
            }
        }
        return id;
    }
}
