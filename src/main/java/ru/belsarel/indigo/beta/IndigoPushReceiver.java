/*
 * Turns an incoming push broadcast into a local notification. The intent is filtered by action,
 * kind and role, and its category picks one of three channels, each created on first use. A tag
 * built from the sender's checked id, or from a random UUID, links the posted notification, its
 * click PendingIntent and the deep-link URI. A tap opens MainActivity with a small JSON payload.
 * Only fixed text ever appears in the notification, because the pushed message is shown only when
 * it exactly matches an allowlisted string.
 */
package ru.belsarel.indigo.beta;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class IndigoPushReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Only intents carrying the expected action string are handled; a null intent or any other
    // action is ignored silently.
    if (intent == null || !"pushy.me".equals(intent.getAction())) return;
    String kind = intent.getStringExtra("kind");
    String role = intent.getStringExtra("role");
    // Kind and role must each be one of two known values; for example, kind "indigo-update" with
    // role "teacher" is dropped.
    if ((!"indigo-update".equals(kind) && !"indigo-test".equals(kind)) || (!"parent".equals(role) && !"child".equals(role))) return;

    NotificationManagerCompat compat = NotificationManagerCompat.from(context);
    // If the user has turned off notifications for the app, nothing is built or posted.
    if (!compat.areNotificationsEnabled()) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;

    String category = intent.getStringExtra("category");
    // A missing or unknown category falls back to "family", so the channel id is always one of the
    // three ids that ensureChannel knows how to name.
    if (!"progress".equals(category) && !"news".equals(category)) category = "family";
    ensureChannel(manager, category);

    String id = intent.getStringExtra("notificationId");
    // The id must be 1 to 100 letters, digits or hyphens; anything else, including an empty
    // string, is discarded and never reaches the tag, URI or payload.
    if (id == null || !id.matches("[A-Za-z0-9-]{1,100}")) id = null;
    // Without a valid id, a random UUID is passed instead, so the tag never depends on unchecked
    // input.
    String tag = IndigoNotificationSettingsPlugin.notificationTag(id != null ? id : UUID.randomUUID().toString());
    JSONObject payload = new JSONObject();
    try {
      // The payload holds only the checked fields plus a version marker; the raw message and
      // category are left out.
      payload.put("v", "1");
      payload.put("kind", kind);
      payload.put("role", role);
      if (id != null) payload.put("notificationId", id);
    } catch (JSONException error) {
      // If building the payload fails, no notification is posted rather than one without a
      // payload.
      return;
    }

    Intent open = new Intent(context, MainActivity.class);
    // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward and delivers this
    // intent to it, instead of stacking a new instance.
    open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The per-tag data URI keeps each click intent distinct for PendingIntent matching, even when
    // two tags share a hashCode request code.
    open.setData(Uri.parse("indigo-notification://open/" + Uri.encode(tag)));
    // Keep the exact notification payload as transient Intent data only.
    open.putExtra("_pushyNotificationClicked", true);
    open.putExtra("_pushyNotificationPayload", payload.toString());
    // FLAG_UPDATE_CURRENT refreshes the extras when the same tag is posted again, and
    // FLAG_IMMUTABLE stops the receiving side from altering the intent.
    PendingIntent pending = PendingIntent.getActivity(
      context,
      tag.hashCode(),
      open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    String text = safeText(kind, intent.getStringExtra("message"));
    // The notification is posted under the tag with a fixed id of 0, so the tag alone identifies
    // it. The category string also serves as the channel id.
    manager.notify(
      tag,
      0,
      new NotificationCompat.Builder(context, category)
        .setSmallIcon(R.drawable.ic_stat_indigo)
        .setContentTitle("Индиго")
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setAutoCancel(true)
        .setContentIntent(pending)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        .build()
    );
  }

  /**
   * Test pushes always get fixed test text. Otherwise the message is kept only if it exactly
   * equals one of the listed strings, so a listed message with a trailing space falls through to
   * the generic fallback.
   */
  private static String safeText(String kind, String message) {
    if ("indigo-test".equals(kind)) return "Проверочное уведомление для этого телефона.";
    if (message == null) return "В приложении есть новое событие.";
    switch (message) {
      case "Обновилось соглашение. Откройте приложение.":
      case "Есть новое сообщение по договорённости.":
      case "Обновилась договорённость о покупке.":
      case "Нужно немного доделать дело.":
      case "В приложении есть новое событие.":
      case "Обновилось дело. Откройте приложение.":
      case "Результат дела подтверждён.":
      case "В Индиго новое объявление.":
      case "Сегодня заканчивается срок дела. Посмотри, что ещё можно успеть":
      case "Результат дела ждёт проверки.":
        return message;
      default:
        return "В приложении есть новое событие.";
    }
  }

  private static void ensureChannel(NotificationManager manager, String id) {
    // Channels exist only on API 26 and later. An existing channel is left untouched, so the name
    // and importance set here apply only when the channel is first created, and later user changes
    // to it are kept.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager.getNotificationChannel(id) != null) return;
    // The three category ids map to display names; "family", and any other id, gets the
    // family-events name.
    String name = "progress".equals(id) ? "Прогресс и поздравления" : "news".equals(id) ? "Новости Индиго" : "Семейные события";
    NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    channel.setShowBadge(true);
    manager.createNotificationChannel(channel);
  }
}
