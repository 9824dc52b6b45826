/*
 * Runs the plug-in's Unity-facing calls one after another under Robolectric and prints what they
 * produce instead of asserting it. A built activity is set as UnityPlayer.currentActivity first.
 * Then come the app list, clipboard, Wi-Fi and phone-info calls, and the embedded web view's
 * initialize, margin, show, load, script and release calls. System properties can replace the clip
 * text, URL, script and game object name.
 */
package com.renlelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renlelin.unity.EmbedWebView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Does Unity's part: its player activity, and the calls its C# scripts make.
// Start: mvn -B test -Dtest=UnityHostExample -Dtext=Hello -Durl=http://localhost:8000/
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

  @Test
  public void run() {
    // Echoes Robolectric's log to stdout, so the messages UnityPlayer.UnitySendMessage logs under
    // the "Unity" tag show up in the run's output.
    ShadowLog.stream = System.out;
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Set before any plug-in call.
    UnityPlayer.currentActivity = activity;
    String text = System.getProperty("text", "Hello from Unity");
    String url = System.getProperty("url", "https://example.com/");
    String js = System.getProperty("js", "unity.call('hello')");

    new AndroidUtilities(activity).getInstalledApps("SceneManager", "GetInstalledApps");
    ClipBoardHelper.setText(activity, text);
    plugins.SettingWifi(activity);
    plugins.getPhoneInfo(activity);

    EmbedWebView webView = new EmbedWebView();
    webView.initialize(System.getProperty("gameObject", "WebView"));
    webView.setMargins(0, 100, 0, 0);
    webView.setVisibility(true);
    webView.loadURL(url);
    // Runs work queued on the main looper, such as the clip, the view setup and the load, before
    // anything below reads it.
    shadowOf(Looper.getMainLooper()).idle();
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    System.out.println("Clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The content view's first child holds the embedded layout, and its first child is the
    // WebView, the same hierarchy EmbedWebViewTest checks.
    WebView view = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    System.out.println("WebView loaded: " + shadowOf(view).getLastLoadedUrl());
    webView.evaluateJS(js);
    webView.release();
    // Lets the work release queues on the main looper run before the run ends.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
