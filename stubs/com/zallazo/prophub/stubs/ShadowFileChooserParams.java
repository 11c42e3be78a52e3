/*
 * Stand-in for the device's WebView provider, which Robolectric, the app's host here, does not
 * have: parses a file picker's result for WebChromeClient.FileChooserParams.parseResult.
 * Registered for tests and the start example in src/test/resources/robolectric.properties.
 */
package com.zallazo.prophub.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  /** The picked URIs, from the clip data if any, else the data URI; null when none or cancelled. */
  @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    ClipData clip = data.getClipData();
    if (clip != null) {
      Uri[] uris = new Uri[clip.getItemCount()];
      for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
      return uris;
    }
    return data.getData() == null ? null : new Uri[] {data.getData()};
  }
}
