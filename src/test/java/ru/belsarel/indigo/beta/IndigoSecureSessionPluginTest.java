/*
 * Drives the IndigoSecureSession plugin through the same path a web page uses, then checks both
 * its replies and the "indigo-beta-secure-session" preferences where it keeps the "child-token"
 * record. Before each test the stub keystore provider is registered and MainActivity is launched.
 * Each call posts a bridge message, waits for the bridge thread, and parses the JavaScript reply.
 * The tests cover a save/read/clear round trip, rejected tokens, and records that cannot be read.
 */
package ru.belsarel.indigo.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndigoSecureSessionPluginTest {
  /**
   * Sixteen characters are accepted; the fifteen-character substring in the rejection test is
   * refused.
   */
  private static final String TOKEN = "0123456789abcdef";
  private static final String INVALID = "Недопустимая сессия устройства.";
  private static final String UNREADABLE = "Защищённая сессия недоступна. Подключите устройство заново.";
  private Bridge bridge;
  private SharedPreferences prefs;

  @Before
  public void launch() {
    // Robolectric has no "AndroidKeyStore" provider, so the stub is registered before the activity
    // and its plugins start. addProvider returns -1 without change when the name is already
    // installed, so calling it before every test is harmless.
    Security.addProvider(new AndroidKeyStoreProvider());
    bridge = MainActivityTest.launch().getBridge();
    prefs = bridge.getContext().getSharedPreferences("indigo-beta-secure-session", Context.MODE_PRIVATE);
  }

  /** Calls the plugin as the web page does, and returns the reply that Capacitor sends back to the page. */
  private JSONObject call(String method, String options) throws Exception {
    MessageHandler page = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    // The options are spliced in as raw JSON, so callers must pass a valid JSON object such as
    // "{}".
    page.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"IndigoSecureSession\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    CountDownLatch done = new CountDownLatch(1);
    // execute queues the countdown behind the plugin call on the bridge's thread, so the latch
    // opens only after the call has run.
    bridge.execute(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    // The reply to the page is evaluated on the main looper, so idling is needed before it can be
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    String reply = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    assertTrue(reply, reply.startsWith("window.Capacitor.fromNative("));
    // Strips the wrapper: "window.Capacitor.fromNative({...})" becomes "{...}".
    return new JSONObject(reply.substring("window.Capacitor.fromNative(".length(), reply.length() - 1));
  }

  private String error(JSONObject reply) throws Exception {
    assertFalse(reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  @Test
  public void savesReadsAndClearsTheToken() throws Exception {
    assertTrue(call("save", "{\"token\":\"" + TOKEN + "\"}").getBoolean("success"));
    assertEquals(TOKEN, call("read", "{}").getJSONObject("data").getString("token"));
    assertTrue(call("clear", "{}").getBoolean("success"));
    JSONObject read = call("read", "{}");
    assertTrue(read.getBoolean("success"));
    assertFalse(read.getJSONObject("data").has("token"));
  }

  @Test
  public void aMissingOrTooShortTokenIsRejectedAndNothingIsStored() throws Exception {
    assertEquals(INVALID, error(call("save", "{}")));
    assertEquals(INVALID, error(call("save", "{\"token\":\"" + TOKEN.substring(1) + "\"}")));
    // A rejected save must not leave any record behind.
    assertFalse(prefs.contains("child-token"));
  }

  @Test
  public void anUnreadableRecordRejectsReadAndStays() throws Exception {
    // A record without a colon cannot be split into its two parts.
    prefs.edit().putString("child-token", "no-separator").commit();
    assertEquals(UNREADABLE, error(call("read", "{}")));
    // A failed read leaves the record in place rather than deleting it.
    assertEquals("no-separator", prefs.getString("child-token", null));

    call("save", "{\"token\":\"" + TOKEN + "\"}");
    String[] record = prefs.getString("child-token", null).split(":");
    // Changing the first character after the colon ('A' becomes 'B', any other character becomes
    // 'A') must make the record unreadable as well.
    String altered = record[0] + ":" + (record[1].charAt(0) == 'A' ? 'B' : 'A') + record[1].substring(1);
    prefs.edit().putString("child-token", altered).commit();
    assertEquals(UNREADABLE, error(call("read", "{}")));
    assertEquals(altered, prefs.getString("child-token", null));
  }
}
