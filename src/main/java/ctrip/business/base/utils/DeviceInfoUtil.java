/*
 * Reads the SDK level, the Wi-Fi MAC and the IMEI from Android system services, using the
 * application held by CTLoginConfig.
 */
package ctrip.business.base.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import ctrip.business.login.config.CTLoginConfig;

/**
 * Device attributes for the device ID. Each returns "" when it can't be read (no application, no
 * permission).
 */
public class DeviceInfoUtil {

    public static int getSDKVersionInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getMacAddress() {
        // Catching all of Exception covers the NullPointerException thrown when no application is
        // set, as well as the SecurityException.
        try {
            Context context = CTLoginConfig.getApplication();
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            // No connection info and a null MAC both lead to "".
            String mac = info == null ? null : info.getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getTelePhoneIMEI() {
        try {
            Context context = CTLoginConfig.getApplication();
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }
}
