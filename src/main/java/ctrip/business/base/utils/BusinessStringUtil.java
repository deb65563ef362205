/*
 * Builds a device description string by joining the cached uuid and mac attributes, the device
 * model, brand, Android release and network type, with "|" between each part.
 */
package ctrip.business.base.utils;

import android.os.Build;

import ctrip.business.base.enumclass.CacheKeyEnum;
import ctrip.business.base.logical.BusinessController;
import ctrip.foundation.util.NetworkStateUtil;

public class BusinessStringUtil {

    public static String getRequestUUID(){
        String mobileInfo = BusinessController.getAttribute(CacheKeyEnum.uuid)+"|"
                +BusinessController.getAttribute(CacheKeyEnum.mac)+"|"
                +Build.MODEL+"|"
                +Build.BRAND+"|"
                +Build.VERSION.RELEASE+"|"
                +NetworkStateUtil.getNetworkTypeInfo();
        return mobileInfo;
    }


}
