/*
 * Returns an identifier for this install and keeps it in the private "ClientId" preferences file.
 * getClientId reads the stored value, and when it is empty, generateClientId makes one with
 * AppUtil.getUUID, saves it and returns it. Colons are removed from every returned value, but the
 * saved copy is written before that step and so keeps them.
 */
package com.ctrip.jzhao.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.ctrip.jzhao.JZApplication;

/**
 * 获取用户Id帮助类
 */
public class ClientIdUtil {
  
  public static String getClientId() {
    String clientId = null;
    //1.现从SharedPreference 中获取ClientID
    clientId = getClientIdFromSharedPreference();
    // An empty string is the preference default, so it means no id has been saved yet.
    if (clientId.isEmpty()) {
      clientId = generateClientId();
    }
    // Removing colons here also covers an id that was stored with colons by generateClientId.
    return clientId.replace(":", "");
  }
  
  //1.现从SharedPreference 中获取ClientID
  public static String getClientIdFromSharedPreference() {
    SharedPreferences sharedPreferences = JZApplication.getApp().getSharedPreferences(
            "ClientId", Context.MODE_PRIVATE);
    return sharedPreferences.getString("ClientId", "");
  }
  
  public static void putClientIdToSharedPreference(String clientId) {
    SharedPreferences sharedPreferences = JZApplication.getApp().getSharedPreferences("ClientId",
            8);
    sharedPreferences.edit().putString("ClientId", clientId).apply();
  }
  
  public static String generateClientId() {
    getMacAddress();
    getImei();
    String clientId = AppUtil.getUUID(JZApplication.getApp());
    // Saved before the colon removal below, so the stored value can differ from the returned one.
    putClientIdToSharedPreference(clientId);
    System.out.println(clientId);
    return clientId.replace(":", "");
  }
  
  /**
   * 获取MAC地址
   *
   * @return Mac地址
   */
  public static String getMacAddress() {
    WifiManager wifi = (WifiManager) JZApplication.getApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wifi.getConnectionInfo();
    return info.getMacAddress();
  }
  
  /**
   * 获取手机的IMEI的值
   *
   * @return IMEI
   */
  public static String getImei() {
    TelephonyManager tm = (TelephonyManager) JZApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    // getDeviceId needs the READ_PHONE_STATE permission, or Android throws a SecurityException:
    // then there is no IMEI.
    try {
      return tm.getDeviceId();
    } catch (SecurityException e) {
      return null;
    }
  }
  
}
