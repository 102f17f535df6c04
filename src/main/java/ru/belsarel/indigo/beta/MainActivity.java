/*
 * The Capacitor host activity: it registers the app's two native plugins, then sets up
 * edge-to-edge drawing. The root content view gets a background that fills black and paints a
 * coloured band as tall as the top system inset. An insets listener pads the content by the system
 * bars, cutout and keyboard, writes the current top inset into a shared cell, and redraws the band
 * to that height.
 */
package ru.belsarel.indigo.beta;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, so the bridge it sets up includes them.
    registerPlugin(IndigoSecureSessionPlugin.class);
    registerPlugin(IndigoNotificationSettingsPlugin.class);
    super.onCreate(savedInstanceState);
    EdgeToEdge.enable(this);
    // On API 29 and later, this turns off the system's contrast scrim behind the navigation bar,
    // so the app's own background shows there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getWindow().setNavigationBarContrastEnforced(false);
    // With ADJUST_NOTHING, the window is not resized for the keyboard; the insets listener instead
    // adds the keyboard height to the bottom padding.
    getWindow().setSoftInputMode(
      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    );
    View root = findViewById(android.R.id.content);
    // A one-element array lets the lambda and the drawable share a mutable value: the listener
    // writes it and draw reads it.
    int[] topInset = {0};
    root.setBackground(new Drawable() {
      private final Paint paint = new Paint();
      @Override public void draw(Canvas canvas) {
        // The band runs from the top to the stored inset across the full width; for example, a
        // 24-pixel top inset gives a 24-pixel band.
        canvas.drawColor(Color.BLACK);
        paint.setColor(Color.rgb(89, 72, 216));
        canvas.drawRect(0, 0, getBounds().width(), topInset[0], paint);
      }
      // Alpha and colour filters are ignored; the drawable reports itself opaque because drawColor
      // fills every pixel.
      @Override public void setAlpha(int alpha) {}
      @Override public void setColorFilter(ColorFilter colorFilter) {}
      @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    });
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      Insets systemBars = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
      );
      Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
      topInset[0] = systemBars.top;
      // Pad the content by the system bars; at the bottom use whichever of the bars and the keyboard is taller.
      view.setPadding(
        systemBars.left,
        systemBars.top,
        systemBars.right,
        Math.max(systemBars.bottom, ime.bottom)
      );
      // Redraw the top band and consume the handled insets so children don't apply them again.
      view.getBackground().invalidateSelf();
      return new WindowInsetsCompat.Builder(insets)
        .setInsets(
          WindowInsetsCompat.Type.systemBars() |
            WindowInsetsCompat.Type.displayCutout() |
            WindowInsetsCompat.Type.ime(),
          Insets.NONE
        )
        .build();
    });
    // This requests a first insets pass, so the padding and band are set without waiting for an
    // inset change.
    ViewCompat.requestApplyInsets(root);
  }
}
