/*
 * Checks the AndroidUtilities, ClipBoardHelper and plugins entry points under Robolectric by
 * reading what each one leaves behind. That includes the messages logged under the "Unity" tag,
 * log lines under "Unity Java", the shadow clipboard, the Global Wi-Fi sleep setting, and
 * installed packages or Wi-Fi info faked through Robolectric shadows. setUp builds a fresh
 * activity for each test and sets it as UnityPlayer.currentActivity before any plug-in call.
 */
package com.renlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  Activity activity;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;
  }

  /**
   * Returns the message text of every log entry under the tag, in logged order; for "Unity" that
   * is one "gameObject.methodName: message" string per message sent to the game.
   */
  static List<String> logged(String tag) {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      messages.add(item.msg);
    }
    return messages;
  }

  /**
   * Adds a package to the shadow package manager; nonLocalizedLabel gives it a label without
   * needing string resources.
   */
  static void install(Activity activity, String packageName, CharSequence label) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.nonLocalizedLabel = label;
    shadowOf(activity.getPackageManager()).installPackage(info);
  }

  @Test
  public void installedAppsAreSentOneLineEach() {
    install(activity, "com.example.chess", "Chess");
    // A bold span on the label checks that only its plain text reaches the message, as "Maps".
    SpannableString styled = new SpannableString("Maps");
    styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
    install(activity, "com.example.maps", styled);
    new AndroidUtilities(activity).getInstalledApps("Launcher", "OnApps");

    List<String> sent = logged("Unity");
    // All apps must arrive together in a single message, not one message per app.
    assertEquals(1, sent.size());
    String prefix = "Launcher.OnApps: ";
    assertTrue(sent.get(0).startsWith(prefix));
    // The limit -1 keeps trailing empty strings, so a trailing newline would add an empty element
    // and fail the comparison: "a\tA\nb\tB" splits to two lines, "a\tA\nb\tB\n" to three.
    String[] lines = sent.get(0).substring(prefix.length()).split("\n", -1);
    List<String> expected = new ArrayList<>();
    // The expected lines follow getInstalledApplications(0) order, one "package<TAB>label" per
    // app, so the message must use the same order; concatenation turns the label into plain text.
    for (ApplicationInfo app : activity.getPackageManager().getInstalledApplications(0)) {
      expected.add(app.packageName + "\t" + activity.getPackageManager().getApplicationLabel(app));
    }
    assertEquals(expected, java.util.Arrays.asList(lines));
    assertTrue(expected.contains("com.example.chess\tChess"));
    assertTrue(expected.contains("com.example.maps\tMaps"));
  }

  @Test
  public void setTextPutsAPlainTextClipOnTheUiThread() {
    ClipBoardHelper.setText(activity, "copied text");
    // The clip is only there after the main looper has run.
    shadowOf(Looper.getMainLooper()).idle();

    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertTrue(clipboard.getPrimaryClipDescription().hasMimeType("text/plain"));
    assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void settingWifiKeepsItOnWhileAsleep() throws Exception {
    // Starting from a different value makes the change to WIFI_SLEEP_POLICY_NEVER visible both in
    // the setting and in the log.
    Settings.Global.putInt(activity.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED);
    plugins.SettingWifi(activity);

    assertEquals(Settings.Global.WIFI_SLEEP_POLICY_NEVER,
        Settings.Global.getInt(activity.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY));
    // The first log line must show the value before the change and the second the value after it.
    List<String> log = logged("Unity Java");
    assertTrue(log.get(0).endsWith("WIFI_SLEEP_POLICY=" + Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED));
    assertTrue(log.get(1).endsWith("WIFI_SLEEP_POLICY=" + Settings.Global.WIFI_SLEEP_POLICY_NEVER));
  }

  @Test
  public void phoneInfoSendsMacModelAndBrand() {
    // Gives the shadow WifiManager a connection whose MAC address is known, so the sent text can
    // be matched exactly.
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setMacAddress("12:34:56:78:9a:bc");
    shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    plugins.getPhoneInfo(activity);

    // Expected message to SceneManager.GetPhoneInfoSuccess: MAC address, Build.MODEL and
    // Build.BRAND, separated by newlines.
    assertEquals("SceneManager.GetPhoneInfoSuccess: 12:34:56:78:9a:bc\n" + Build.MODEL + "\n" + Build.BRAND,
        logged("Unity").get(0));
  }
}
