/*
 * Checks EmbedWebView against Robolectric's shadow WebView. setUp initializes it for the game
 * object "Browser", runs the main looper and keeps the created mWebView. Tests either drive the
 * public methods or call the view's WebViewClient, "unity" JavaScript interface and key listener
 * directly. Results are read from the shadow view, from started intents, and from the "Browser.*"
 * messages logged under "Unity". One test starts a local HTTP server so that page data is fetched
 * over a real connection on another thread.
 */
package com.renlelin.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmbedWebViewTest {
  Activity activity;
  EmbedWebView embed;
  WebView webView;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;
    embed = new EmbedWebView();
    embed.initialize("Browser");
    // mWebView is read only after the main looper has run the setup work initialize queues.
    idle();
    webView = embed.mWebView;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns the bodies of messages sent to Browser.method, in logged order; "Browser.CallFromJS:
   * level done" yields "level done".
   */
  static List<String> sent(String method) {
    String prefix = "Browser." + method + ": ";
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      if (item.msg.startsWith(prefix)) {
        messages.add(item.msg.substring(prefix.length()));
      }
    }
    return messages;
  }

  /**
   * Polls up to 200 times at 50 ms, about 10 seconds, for work done on other threads; the final
   * assert fails the test if the condition never holds.
   */
  static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void webViewIsShownMovedScriptedAndRemoved() {
    WebSettings settings = webView.getSettings();
    assertTrue(settings.getJavaScriptEnabled());
    assertTrue(settings.getDomStorageEnabled());
    assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Expected hierarchy is content, then mLayout, then the WebView, which stays hidden until
    // setVisibility(true).
    assertEquals(embed.mLayout, webView.getParent());
    assertEquals(content, embed.mLayout.getParent());
    assertEquals(View.GONE, webView.getVisibility());

    embed.loadURL("https://game.test/page");
    embed.setMargins(1, 2, 3, 4);
    embed.setVisibility(true);
    // Load, margins and visibility only take effect once the main looper runs.
    idle();
    assertEquals("https://game.test/page", shadowOf(webView).getLastLoadedUrl());
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
    // setMargins takes left, top, right, bottom, the same order as Rect's constructor.
    assertEquals(new Rect(1, 2, 3, 4), new Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
    assertEquals(View.VISIBLE, webView.getVisibility());

    embed.evaluateJS("score(1)");
    embed.setVisibility(false);
    idle();
    // evaluateJS is expected to load the script as a "javascript:" URL.
    assertEquals("javascript:score(1)", shadowOf(webView).getLastLoadedUrl());
    assertEquals(View.GONE, webView.getVisibility());

    embed.release();
    idle();
    // After release the view is detached from its layout and the field is cleared.
    assertNull(webView.getParent());
    assertNull(embed.mWebView);
  }

  @Test
  public void pageScriptCallsReachTheGame() {
    ((UnityWebViewInterface) shadowOf(webView).getJavascriptInterface("unity")).call("level done");
    // The object registered as "unity" forwards the page's string to Browser.CallFromJS; the list
    // prints as "[level done]".
    assertEquals("[level done]", sent("CallFromJS").toString());
  }

  @Test
  public void followedWebLinksSendThePageDataOnStatus200Only() throws Exception {
    // Synchronized because the server handler adds to it on the server's own thread.
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    // Port 0 lets the system pick a free port, read back below when building the base URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = "<p>line one</p>\n<p>line two</p>\n<p>a third line, long enough to wrap base64</p>\n".getBytes("UTF-8");
      // The body is the same for both paths, so only the status decides whether page data is sent:
      // 200 for /ok, 404 for anything else.
      exchange.sendResponseHeaders(path.equals("/ok") ? 200 : 404, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
      // Recorded after the body is written, so waiting on the list size means that response has
      // finished.
      requests.add(exchange.getRequestMethod() + " " + path);
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      WebViewClient client = shadowOf(webView).getWebViewClient();

      // No request is expected for this first /ok, since the final request list holds only the two
      // followed links; a finished page alone does not fetch data.
      client.onPageFinished(webView, base + "/ok");
      // false leaves the http link for the WebView to load itself.
      assertFalse(client.shouldOverrideUrlLoading(webView, base + "/missing"));
      client.onPageFinished(webView, base + "/missing");
      // Waiting for the /missing request fixes the order of the two requests; its 404 must add no
      // GetWebPageData message.
      waitFor(() -> requests.size() == 1);
      assertFalse(client.shouldOverrideUrlLoading(webView, base + "/ok"));
      client.onPageFinished(webView, base + "/ok");
      waitFor(() -> !sent("GetWebPageData").isEmpty());

      assertEquals("[GET /missing, GET /ok]", requests.toString());
      List<String> data = sent("GetWebPageData");
      assertEquals(1, data.size());
      // The whole message must be JSON whose url and response are Base64 with no line breaks; the
      // body is about 80 bytes, over 100 Base64 characters, so an encoding that wrapped lines
      // would fail this match.
      Matcher json = Pattern.compile("\\{\"url\":\"([A-Za-z0-9+/=]*)\",\"response\":\"([A-Za-z0-9+/=]*)\"\\}").matcher(data.get(0));
      assertTrue(json.matches());
      assertEquals(base + "/ok", new String(Base64.decode(json.group(1), Base64.DEFAULT), "UTF-8"));
      // The decoded response is the body without its final newline.
      assertEquals("<p>line one</p>\n<p>line two</p>\n<p>a third line, long enough to wrap base64</p>", new String(Base64.decode(json.group(2), Base64.DEFAULT), "UTF-8"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void otherSchemesOpenOutside() {
    // A non-http scheme is consumed (true) and opened through an ACTION_VIEW intent carrying the
    // URL.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("market://details?id=com.example", intent.getDataString());

    // With checkActivities on, starting an intent that nothing resolves throws, yet
    // shouldOverrideUrlLoading must still return true.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "nohandler://open"));
  }

  @Test
  public void backGoesBackOnlyWithHistory() {
    // Robolectric's WebView hands key events to no provider, so call the listener that View would.
    View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // Without history the key is left unhandled (false) and goBack is not called.
    assertFalse(listener.onKey(webView, KeyEvent.KEYCODE_BACK, back));
    assertEquals(0, shadowOf(webView).getGoBackInvocations());

    shadowOf(webView).setCanGoBack(true);
    // With history the listener consumes the key and calls goBack exactly once.
    assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, back));
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
  }

  @Test
  public void keyboardIsVisibleWhenTheFrameIsShortByAThird() {
    // Initialization reports the keyboard as hidden first.
    assertEquals("false", sent("SetKeyboardVisible").get(0));

    // Robolectric's visible frame is the display's size: shrink it below the laid-out root view.
    View root = activity.getWindow().getDecorView();
    // A frame half the root's height is short enough for the layout listener to report the
    // keyboard as shown.
    shadowOf(activity.getWindowManager().getDefaultDisplay()).setHeight(root.getHeight() / 2);
    // Nothing triggers a new layout here, so the global-layout callback is dispatched by hand.
    root.getViewTreeObserver().dispatchOnGlobalLayout();
    List<String> visible = sent("SetKeyboardVisible");
    // Earlier messages stay in the log, so only the latest one reflects the new frame.
    assertEquals("true", visible.get(visible.size() - 1));
  }
}
