/*
 * Hosts a full-screen WebView over the Unity activity and links it to a named Unity game object.
 * initialize must run first: it records the game object and activity, installs a layout listener
 * that reports soft-keyboard visibility, and queues WebView creation on the UI thread. The other
 * public methods post their work to the UI thread and use mWebView, which stays null until that
 * queued setup has run. After a navigation the page allows, the next finished page's URL is
 * requested again on a background thread and its body is sent to Unity. release removes the
 * listener and destroys the view.
 */
package com.renlelin.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("SetJavaScriptEnabled")
public class EmbedWebView {

  final String TAG = "EmbedWebView";
  WebView mWebView;
  String mGameObject;
  FrameLayout mLayout;
  Activity mCurrentActivity;
  /**
   * Set when shouldOverrideUrlLoading lets a navigation proceed in the view, and cleared by the
   * next onPageFinished. Only pages reached that way are fetched again for Unity.
   */
  boolean mReadySendToUnity = false;
  /**
   * Kept so release can remove the same listener object that initialize registered.
   */
  ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

  public EmbedWebView() {
  }

  public void initialize(final String gameObject) {
    mGameObject = gameObject;
    mCurrentActivity = UnityPlayer.currentActivity;

    //获取Activity的根视图
    final View activityRootView = mCurrentActivity.getWindow().getDecorView().getRootView();
    // Runs after every layout pass of the window and sends a message each time, not only on
    // change. A gap between the root height and the visible frame height larger than a third of
    // the screen height counts as the keyboard being shown. For example, screen 1920, root 1920
    // and visible 1000 give 920 > 640, so "true" is sent.
    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
          //获取当前根视图在屏幕上显示的大小
          Rect r = new Rect();
          activityRootView.getWindowVisibleDisplayFrame(r);
          
          Display display = mCurrentActivity.getWindowManager().getDefaultDisplay(); 
          int screenHeight = display.getHeight();
          
          int heightDifference = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
          if (heightDifference > screenHeight / 3) {
            UnityPlayer.UnitySendMessage(mGameObject, "SetKeyboardVisible", "true");
          }
          else {
            UnityPlayer.UnitySendMessage(mGameObject, "SetKeyboardVisible", "false");
          }
      }
      });

    // The view must be built on the UI thread, and the work is posted there. initialize therefore
    // returns before mWebView exists.
    mCurrentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        mWebView = new WebView(mCurrentActivity);
        // Starts hidden until setVisibility(true) is called.
        mWebView.setVisibility(View.GONE);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);

        //设置缩放与JavaScript
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);

        //提高渲染的优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        //不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); 
        webSettings.setDatabaseEnabled(true);

        //设置数据库路径
        String dir = mWebView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabasePath(dir);

        //设置允许访问本地数据
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          // These file-URL access settings exist only from Jelly Bean, so older levels keep their
          // defaults.
          webSettings.setAllowFileAccessFromFileURLs(true);
          webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // The container is created once per instance and added above the activity's content,
        // filling it. The WebView then fills the container.
        if(mLayout == null) {
          mLayout = new FrameLayout(mCurrentActivity);
          mCurrentActivity.addContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
          mLayout.setFocusable(true);
          mLayout.setFocusableInTouchMode(true);
        }
        mLayout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));

        // Page scripts reach Unity through the JavaScript object named "unity", whose call method
        // forwards a message to the game object.
        mWebView.addJavascriptInterface(new UnityWebViewInterface(gameObject), "unity");
        // Back goes back in page history when there is history. Otherwise the event is not
        // consumed and passes on to other handlers.
        mWebView.setOnKeyListener(new View.OnKeyListener() {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consumed = false;
            if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
              if(mWebView.canGoBack()) {
                mWebView.goBack();
                consumed = true;
              }
            }

            return consumed;
          }
        });
        // Console output is logged under TAG, and returning true marks it as handled.
        mWebView.setWebChromeClient(new WebChromeClient() {
          @Override
          public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d(TAG, cm.message());
            return true;
          }
        });

        mWebView.setWebViewClient(new WebViewClient() {
          
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) 
          {
            Log.d(TAG, "shouldOverrideUrlLoading -> " + url);

            // For these schemes, returning false lets the WebView load the URL itself and arms the
            // Unity fetch. Any other scheme, such as tel:, is handed to another app via
            // ACTION_VIEW; nothing happens when no app can handle it, and the WebView does not
            // load it.
            if((url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("javascript:")))
            {
              mReadySendToUnity = true;
              return false;
            }
            else
            {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              try {
                view.getContext().startActivity(intent);
              }
              catch(ActivityNotFoundException e) {
              }
              return true;
            }
          }

          @Override 
          public void onPageStarted(WebView view, String url, Bitmap favicon) 
          {
            Log.d(TAG, "onPageStarted -> "+ url);
            super.onPageStarted(view, url, favicon);
          }
          
          @Override
          public void onLoadResource(WebView view, String url) 
          {
            super.onLoadResource(view, url);
          }
          
          @Override 
          public void onPageFinished(WebView view, final String url) 
          {
            Log.d(TAG, "onPageFinished -> "+ url);
            super.onPageFinished(view, url);
            
            // The fetch runs on a new thread because blocking network work must not run on the UI
            // thread, where this callback is invoked.
            if(mReadySendToUnity)
            {
              mReadySendToUnity = false;

              Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                  SendHttpResponseToUnity(url);
                } 
              });
              thread.start();
            }
          }
        });
      }
    });
  }

  /**
   * The keyboard listener is removed at once on the calling thread, and the view is destroyed
   * later on the UI thread. mLayout stays in the activity. The other methods must not be called
   * afterwards, since mWebView becomes null.
   */
  public void release() {
    mCurrentActivity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
    mCurrentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(mWebView != null) {
          mLayout.removeView(mWebView);
          mWebView.destroy();
          mWebView = null;
        }
      }
    });
  }

  /**
   * Replaces the WebView's layout with fill-parent parameters inset by the given pixel margins.
   * The parameters are built on the caller's thread and applied on the UI thread.
   */
  public void setMargins(int left, int top, int right, int bottom) {

    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
    params.setMargins(left, top, right, bottom);
    mCurrentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mWebView.setLayoutParams(params);
      }
    });
  }

  /**
   * Showing the view also gives focus to the container and then to the WebView, so it receives
   * keys such as Back. Hiding uses GONE, so the view takes no layout space.
   */
  public void setVisibility(final boolean visibility) {
    mCurrentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(visibility) {
          mWebView.setVisibility(View.VISIBLE);
          mLayout.requestFocus();
          mWebView.requestFocus();
        }
        else {
          mWebView.setVisibility(View.GONE);
        }
      }
    });
  }

  public void loadURL(final String url) {
    mCurrentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mWebView.loadUrl(url);
      }
    });
  }

  /**
   * Runs the script by loading it as a javascript: URL in the current page. No result is returned
   * to the caller.
   */
  public void evaluateJS(final String js) {
    mCurrentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mWebView.loadUrl("javascript:" + js);
      }
    });
  }

  /**
   * Issues a new GET for the URL and forwards only a status 200 response that has a body. The URL
   * and the body are UTF-8 encoded and then Base64 encoded without line wraps, so they fit inside
   * the JSON string without escaping. The JSON is sent to GetWebPageData. Any exception ends the
   * call with nothing sent.
   */
  void SendHttpResponseToUnity(String url) {

    try {
      HttpGet httpGet = new HttpGet(url);
      HttpClient httpClient = new DefaultHttpClient();
      HttpResponse httpResponse = httpClient.execute(httpGet);
      if (httpResponse.getStatusLine().getStatusCode() == 200) {
        HttpEntity httpEntity = httpResponse.getEntity();
        if (httpEntity != null) {
          // There is an entity
          InputStream is = httpEntity.getContent();
          // Convert to String
          String response = convertToString(is);
          String encodeURL = Base64.encodeToString(url.getBytes("UTF-8"), Base64.NO_WRAP);
          String encodeResponse = Base64.encodeToString(response.getBytes("UTF-8"), Base64.NO_WRAP);
          String jsonString = String.format("{\"url\":\"%s\",\"response\":\"%s\"}", encodeURL, encodeResponse);
          UnityPlayer.UnitySendMessage(mGameObject, "GetWebPageData", jsonString);
        }
      }
    }
    catch(Exception e) {
    
    }
  }
  
  /**
   * Reads the stream line by line in the platform default charset and rejoins the lines with
   * single "\n" separators. As a result, "\r\n" endings become "\n" and a trailing newline is
   * dropped. An I/O error is rethrown unchecked.
   */
  String convertToString(InputStream inputStream) {
    StringBuffer string = new StringBuffer();
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    try {
      String line = "";
      boolean addNewLine = false;
      while ((line = reader.readLine()) != null) {
        if(addNewLine) {
          string.append("\n");
        }
        else {
          addNewLine = true;
        }
        string.append(line);
      }
    } 
    catch (IOException e) {
      throw new RuntimeException(e);
    }

    return string.toString();
  }
}
