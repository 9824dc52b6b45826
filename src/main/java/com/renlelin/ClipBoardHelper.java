/*
 * Copies plain text to the system clipboard on the activity's UI thread, choosing the clipboard
 * API by platform level.
 */
package com.renlelin;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

public class ClipBoardHelper {
  static final String TAG = "Childhood.ClipBoardHelper";
 
  public static void setText(final Activity activity,
      final String text) {
    activity.runOnUiThread(new Runnable() {
      @SuppressWarnings("deprecation")
      @Override
      public void run() {
        // Before Honeycomb only the android.text ClipboardManager exists, and it takes the text
        // directly. From Honeycomb on, the text is wrapped in a ClipData labelled "text" and set
        // as the primary clip.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
          ClipboardManager clipboard = (ClipboardManager) activity
              .getSystemService(Context.CLIPBOARD_SERVICE);
          clipboard.setText(text);
        } else {
          android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
              .getSystemService(Context.CLIPBOARD_SERVICE);
          ClipData clipData = ClipData.newPlainText("text", text);
          clipboard.setPrimaryClip(clipData);
        }
      }
    });
  }
}
