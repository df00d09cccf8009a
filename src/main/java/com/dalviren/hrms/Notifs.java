package com.dalviren.hrms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.provider.Settings;

/** Notification channels, compact page/push notifications and the PendingIntents that open the app. */
final class Notifs {
  private Notifs() {}

  /** The channel of the compact notifications. */
  static final String CH = "alerts";

  static void channels(Context c) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    if (nm == null) return;
    channel(nm, "bg_quiet", "Background connection", NotificationManager.IMPORTANCE_LOW, null);
    channel(nm, "chat_chime", "Messages", NotificationManager.IMPORTANCE_HIGH,
        Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.vc_chime));
    channel(nm, "huddles", "Huddle calls", NotificationManager.IMPORTANCE_HIGH, null);
    channel(nm, CH, "Notifications", NotificationManager.IMPORTANCE_DEFAULT, null);
  }

  /** Created once; an existing channel keeps the settings the user gave it. */
  private static void channel(NotificationManager nm, String id, String name, int importance, Uri sound) {
    if (nm.getNotificationChannel(id) != null) return;
    NotificationChannel ch = new NotificationChannel(id, name, importance);
    if (sound != null) ch.setSound(sound, new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build());
    nm.createNotificationChannel(ch);
  }

  private static Notification.Builder base(Context ctx, String title, String body) {
    return new Notification.Builder(ctx, CH)
        .setSmallIcon(R.drawable.ic_notification_icon).setColor(0xFF0E8A8F)
        .setContentTitle(title).setContentText(body).setAutoCancel(true);
  }

  /** Compact notification; tapping it opens url in the app. */
  static void show(Context ctx, String title, String body, String url, String tag, String kind) {
    if (!allowed(ctx)) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    int id = idFor(tag, title, body, kind);
    nm.notify("vc", id, base(ctx, title, body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(open(ctx, url, id)).build());
  }

  /** show, unless the same id or text was seen already (page and push can both report one event). */
  static void showOnce(Context ctx, String title, String body, String url, String tag, String kind) {
    if (Push.fresh(tag, title, body, kind)) show(ctx, title, body, url, tag, kind);
  }

  static void cancel(Context ctx, String tag) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm != null) nm.cancel("vc", idFor(tag, "", "", ""));
  }

  /** The id for a tag when one is given, else one from the text. */
  static int idFor(String tag, String title, String body, String kind) {
    String k = tag != null && tag.length() > 0 ? "tag|" + tag : "tx|" + kind + "|" + title + "|" + body;
    return k.hashCode() & 0x7fffffff;
  }

  /** Starts MainActivity, or brings back the running one, at url; a null or empty url only brings
      the app up. */
  static PendingIntent open(Context ctx, String url, int requestCode) {
    Intent i = new Intent(ctx, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (url != null && url.length() > 0) i.setAction(Intent.ACTION_VIEW).putExtra("url", url);
    return PendingIntent.getActivity(ctx, requestCode, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static boolean allowed(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    return nm != null && nm.areNotificationsEnabled();
  }

  /** The Messages channel is blocked or has no sound. */
  static boolean messagesSilent(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    NotificationChannel ch = nm == null ? null : nm.getNotificationChannel("chat_chime");
    return ch != null && (ch.getImportance() == NotificationManager.IMPORTANCE_NONE || ch.getSound() == null);
  }

  static void openMessageSettings(Context ctx) {
    Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName())
        .putExtra(Settings.EXTRA_CHANNEL_ID, "chat_chime")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try { ctx.startActivity(i); } catch (Exception ignored) {}
  }

  /** The file is in Downloads; tapping opens it when its uri is known. */
  static void saved(Context ctx, String name, Uri uri, String mime) {
    if (!allowed(ctx)) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    int id = idFor(null, "Saved to Downloads", name, "file");
    Notification.Builder n = base(ctx, "Saved to Downloads", name);
    if (uri != null) n.setContentIntent(PendingIntent.getActivity(ctx, id,
        new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    nm.notify("vc", id, n.build());
  }
}
