/*
 * Checks how the app's push receiver turns broadcasts into notifications. Each test broadcasts an
 * Intent built from key/value extras, runs the main looper so the receiver handles it, and then
 * inspects what the NotificationManager holds: the channel, tag, texts and icon, and the
 * PendingIntent a tap fires. The tests cover filtering by action, kind and role, the fallback
 * channel, the exact-match allowlist for message text, and how notification ids are checked.
 */
package ru.belsarel.indigo.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndigoPushReceiverTest {
  /**
   * The tests expect this text to be shown as is, while the same text with one trailing space
   * falls back to a generic text.
   */
  private static final String ALLOWED = "Результат дела подтверждён.";
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = app.getSystemService(NotificationManager.class);

  /** Sends a push as the Pushy SDK delivers it, and returns what is posted by then. */
  private StatusBarNotification[] push(String action, String... extras) {
    Intent intent = new Intent(action);
    // Extras are read in pairs, so ("kind", "indigo-update") becomes putExtra("kind",
    // "indigo-update"); an odd count fails on the last key with ArrayIndexOutOfBoundsException.
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    app.sendBroadcast(intent);
    // Robolectric queues the broadcast on the main looper, so without idling the receiver would
    // not have run yet and the array would be empty.
    shadowOf(Looper.getMainLooper()).idle();
    // Notifications from earlier pushes in the same test stay active. That is why tests call
    // cancelAll before another update, and why the test at the end sees two.
    return manager.getActiveNotifications();
  }

  private Notification update(String... extras) {
    StatusBarNotification[] posted = push("pushy.me", extras);
    // Exactly one notification must be active.
    assertEquals(1, posted.length);
    return posted[0].getNotification();
  }

  private Notification progress() {
    return update("kind", "indigo-update", "role", "parent", "category", "progress", "notificationId", "n-42", "message", ALLOWED);
  }

  @Test
  public void postsAnAllowlistedUpdateOnItsCategoryChannelUnderTheIdsTag() {
    Notification notification = progress();
    // The shadow finds the notification by tag and id 0, so the receiver must post under id 0 with
    // the tag that notificationTag builds.
    assertEquals(notification, shadowOf(manager).getNotification(IndigoNotificationSettingsPlugin.notificationTag("n-42"), 0));
    assertEquals("progress", notification.getChannelId());
    assertEquals("Прогресс и поздравления", manager.getNotificationChannel("progress").getName());
    assertEquals("Индиго", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(ALLOWED, notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("ic_stat_indigo", app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
  }

  @Test
  public void aTapOpensMainActivityWithTheTagAndTheCheckedPayload() throws Exception {
    progress().contentIntent.send();
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(Uri.parse("indigo-notification://open/" + Uri.encode(IndigoNotificationSettingsPlugin.notificationTag("n-42"))), open.getData());
    int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
    // Masking keeps only the two flags, so other flags on the intent do not fail the test.
    assertEquals(flags, open.getFlags() & flags);
    assertEquals(true, open.getBooleanExtra("_pushyNotificationClicked", false));
    // The payload is compared as a string, so key order matters. It carries only v, kind, role and
    // notificationId; the message and category of the push are left out.
    assertEquals("{\"v\":\"1\",\"kind\":\"indigo-update\",\"role\":\"parent\",\"notificationId\":\"n-42\"}",
      open.getStringExtra("_pushyNotificationPayload"));
  }

  @Test
  public void otherActionsKindsAndRolesPostNothing() {
    // A wrong action, an unknown kind, and a known kind with the role teacher each post nothing.
    assertEquals(0, push("other", "kind", "indigo-update", "role", "parent").length);
    assertEquals(0, push("pushy.me", "kind", "indigo-news", "role", "parent").length);
    assertEquals(0, push("pushy.me", "kind", "indigo-test", "role", "teacher").length);
  }

  @Test
  public void aMissingOrUnknownCategoryFallsBackToTheFamilyChannel() {
    // No category at all falls back to family; the next push tries an unknown category, sport.
    assertEquals("family", update("kind", "indigo-update", "role", "child").getChannelId());
    manager.cancelAll();
    assertEquals("family", update("kind", "indigo-update", "role", "child", "category", "sport").getChannelId());
    assertEquals("Семейные события", manager.getNotificationChannel("family").getName());
  }

  @Test
  public void onlyAnExactlyAllowlistedMessageIsShownAndTestPushesGetTheTestText() {
    Notification near = update("kind", "indigo-update", "role", "parent", "message", ALLOWED + " ");
    assertEquals("В приложении есть новое событие.", near.extras.getString(Notification.EXTRA_TEXT));
    manager.cancelAll();
    // A test push shows its fixed text even when its message is on the allowlist.
    Notification test = update("kind", "indigo-test", "role", "child", "message", ALLOWED);
    assertEquals("Проверочное уведомление для этого телефона.", test.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void anUncheckedIdGetsARandomTagAndStaysOutOfThePayload() throws Exception {
    push("pushy.me", "kind", "indigo-update", "role", "parent", "notificationId", "n 42");
    // If a checked id were used, both pushes would share one tag and id 0, and the second would
    // replace the first. Two active notifications show that the unchecked id "n 42" got a fresh
    // tag each time.
    StatusBarNotification[] posted = push("pushy.me", "kind", "indigo-update", "role", "parent", "notificationId", "n 42");
    assertEquals(2, posted.length);
    assertNotEquals(posted[0].getTag(), posted[1].getTag());
    assertNotEquals(IndigoNotificationSettingsPlugin.notificationTag("n 42"), posted[0].getTag());
    posted[0].getNotification().contentIntent.send();
    assertFalse(shadowOf(app).getNextStartedActivity().getStringExtra("_pushyNotificationPayload").contains("notificationId"));
  }
}
