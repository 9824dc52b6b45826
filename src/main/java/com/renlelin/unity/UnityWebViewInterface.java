/*
 * The object exposed to page JavaScript. Each call(message) is logged and forwarded unchanged to
 * the game object's CallFromJS method.
 */
package com.renlelin.unity;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

class UnityWebViewInterface {
  
  final String TAG = "EmbedWebView";
  String mGameObject;

  public UnityWebViewInterface(String gameObject) {
    mGameObject = gameObject;
  }

  @JavascriptInterface
  public void call(String message) {
    Log.d(TAG, "CallFromJS:" + message);
    UnityPlayer.UnitySendMessage(mGameObject, "CallFromJS", message);
  }
}
