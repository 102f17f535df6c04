/*
 * Launches MainActivity under Robolectric and checks its setup: both Capacitor plugins registered,
 * a soft-input mode that leaves the window unresized, content padded by the system-bar and
 * keyboard insets, and a background painted in two colors. launch is also used by
 * IndigoSecureSessionPluginTest to get a running Bridge.
 */
package ru.belsarel.indigo.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Launches MainActivity from the manifest, with a WebView provider standing in for the system's. */
  static MainActivity launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0";
    // Robolectric reports no current WebView package by default, so a fake one with a version name
    // is set before the activity is built.
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void startsWithBothPluginsAndPadsTheContentByTheInsets() {
    MainActivity activity = launch();
    assertNotNull(activity.getBridge().getPlugin("IndigoSecureSession"));
    assertNotNull(activity.getBridge().getPlugin("IndigoNotificationSettings"));
    // With ADJUST_NOTHING the keyboard does not resize the window; the keyboard inset is handled
    // by padding instead.
    assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, activity.getWindow().getAttributes().softInputMode);

    View root = activity.findViewById(android.R.id.content);
    WindowInsetsCompat left = ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
      .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(8, 0, 16, 48))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
      .build());
    // Left 8 and right 16 come from the navigation bar and top 24 from the status bar. Bottom is
    // the keyboard's 300, not the navigation bar's 48.
    assertEquals("8 24 16 300", root.getPaddingLeft() + " " + root.getPaddingTop() + " " + root.getPaddingRight() + " " + root.getPaddingBottom());
    // The insets come back consumed, so child views do not pad by them a second time.
    assertEquals(Insets.NONE, left.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime()));

    Drawable background = root.getBackground();
    Bitmap bitmap = Bitmap.createBitmap(10, 100, Bitmap.Config.ARGB_8888);
    background.setBounds(0, 0, 10, 100);
    background.draw(new Canvas(bitmap));
    // Row 23 is the last inside the 24-pixel status-bar inset and has the colored band; row 24,
    // just below it, is black.
    assertEquals(Color.rgb(89, 72, 216), bitmap.getPixel(5, 23));
    assertEquals(Color.BLACK, bitmap.getPixel(5, 24));
  }
}
