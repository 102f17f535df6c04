/*
 * The Capacitor plugin for the app's notification settings. It names the notifications that
 * IndigoPushReceiver posts: each one is posted under the tag that notificationTag builds from its id.
 */
package ru.belsarel.indigo.beta;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "IndigoNotificationSettings")
public class IndigoNotificationSettingsPlugin extends Plugin {
  /** The tag keeps the whole id, so the same id always gives the same tag and two ids give two tags. */
  public static String notificationTag(String id) {
    return "indigo-" + id;
  }
}
