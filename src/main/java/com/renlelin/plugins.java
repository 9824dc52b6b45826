/*
 * Two static helpers called from Unity. SettingWifi forces the device's Wi-Fi sleep policy to
 * never and logs the value before and after the change. getPhoneInfo gathers the Wi-Fi MAC
 * address, device model and brand and sends them to the Unity object "SceneManager".
 */
package com.renlelin;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class plugins {

  public static void SettingWifi(Activity activity)
  {
    // From Jelly Bean MR1 the setting is read and written in Settings.Global, and below that in
    // Settings.System. A missing value reads as 0.
    boolean global = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    int value = global ? Settings.Global.getInt(activity.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, 0) : Settings.System.getInt(activity.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, 0);
    Log.e("Unity Java", "---> 修改前的Wifi休眠策略值 WIFI_SLEEP_POLICY=" + value);

    //不会在休眠情况下断开WiFi网络
    if(global) {
      Settings.Global.putInt(activity.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
    }
    else {
      Settings.System.putInt(activity.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
    }

    value = global ? Settings.Global.getInt(activity.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, 0) : Settings.System.getInt(activity.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, 0);
    Log.e("Unity Java", "---> 修改后的Wifi休眠策略值 WIFI_SLEEP_POLICY=" + value);
  }

  public static void getPhoneInfo(Activity activity) {
    Log.e("Unity Java", "getPhoneInfo");
    WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wi = wm.getConnectionInfo();
    // The message is the MAC, a newline, the model, a newline and the brand, received by
    // GetPhoneInfoSuccess.
    String phoneInfo = wi.getMacAddress() + "\n";
    phoneInfo += Build.MODEL + "\n" + Build.BRAND;
    UnityPlayer.UnitySendMessage("SceneManager", "GetPhoneInfoSuccess", phoneInfo);
  }
}
