package com.dalviren.hrms;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

/** Foreground service that keeps the web process alive until push is ready, and holds a
 *  microphone-type foreground service while a huddle is live so the call keeps running
 *  with the screen off. It stops itself once neither is needed. */
public class KeepAliveService extends Service {
  static KeepAliveService inst;
  /**
   * Set through setHuddle, which also updates the foreground notification and type.
   */
  static boolean huddle = false;
  /** Needed while a call is live, or while push is not ready yet. */
  static boolean needed() {
    return huddle || !Push.isReady();
  }
  static void stopIfIdle() {
    if (needed()) return;
    KeepAliveService k = inst;
    if (k == null) return;
    // Foreground state is dropped before stopping; failures are ignored because the service may
    // already be stopping.
    try { k.stopForeground(true); } catch (Exception ignored) {}
    try { k.stopSelf(); } catch (Exception ignored) {}
  }
  static void start(Context c) {
    if (!needed()) return;  // push ready + not huddling => no foreground service needed
    try { c.startForegroundService(new Intent(c, KeepAliveService.class)); } catch (Exception ignored) {}
  }
  static void setHuddle(boolean on) {
    // Repeated calls with the same state do nothing, so the notification is not rebuilt
    // needlessly.
    if (huddle == on) return;
    huddle = on;
    // Entering a huddle with no running service: start one from the application context.
    if (on && inst == null && App.inst != null) { start(App.inst); return; }
    if (inst != null) inst.goForeground();
    // Out of a huddle: drop the plain "Connected" foreground service too once nothing needs it.
    if (!on) stopIfIdle();
  }
  /**
   * Going foreground at once satisfies the startForegroundService contract.
   */
  @Override public void onCreate() { super.onCreate(); inst = this; goForeground(); Web.ensure(this); }
  @Override public int onStartCommand(Intent i, int fl, int id) {
    // Called on every start, since each startForegroundService call needs its own startForeground.
    goForeground();
    Web.ensure(this);
    // If there's nothing left to keep alive, don't leave a service dangling. START_NOT_STICKY so
    // the system doesn't resurrect a service we no longer want; stop after a short delay so
    // the startForegroundService() contract (promote it first) is still honoured.
    if (!needed()) { Web.ui.postDelayed(KeepAliveService::stopIfIdle, 1500); return START_NOT_STICKY; }
    return START_STICKY;
  }
  private boolean micOk() {
    return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }
  void goForeground() {
    Notification n = build();
    try {
      if (Build.VERSION.SDK_INT >= 34) {
        // On API 34+ the special-use type is always set; microphone is added only in a huddle with
        // RECORD_AUDIO granted.
        int type = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                 | (huddle && micOk() ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
        // The fixed id 1 means every call replaces the same foreground notification.
        startForeground(1, n, type);
      } else if (Build.VERSION.SDK_INT >= 30 && huddle && micOk()) {
        startForeground(1, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      } else startForeground(1, n);
    } catch (Exception e) { try { startForeground(1, n); } catch (Exception x) {} }
  }
  /** Quiet, secret-visibility foreground notification with a "Quit" action; outside a huddle it
   *  also offers "Hide this", which opens this channel's system notification settings. */
  private Notification build() {
    PendingIntent quit = PendingIntent.getBroadcast(this, 1,
        new Intent(this, ActionReceiver.class).setAction(ActionReceiver.QUIT),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Request codes 1, 2, 3 and 4 keep the quit, huddle-open, settings and resume intents from
    // overwriting each other.
    PendingIntent settings = PendingIntent.getActivity(this, 3,
        new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, "bg_quiet"),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = new Notification.Builder(this, "bg_quiet")
      .setSmallIcon(R.drawable.ic_notification_icon).setColor(0xFF0E8A8F)
      .setContentTitle(huddle ? "🎧 You're in a huddle" : "Connected")
      .setContentText(huddle ? "Tap to go back to the huddle"
        : "Turn this notification off; messages still arrive")
      .setOngoing(huddle).setShowWhen(false).setVisibility(Notification.VISIBILITY_SECRET)
      .setContentIntent(huddle ? Notifs.open(this, null, 2) : settings)
      .addAction(new Notification.Action.Builder(null, "Quit", quit).build());
    if (!huddle) b.addAction(new Notification.Action.Builder(null, "Hide this", settings).build());
    String last = Timer.lastTitle;
    if (last != null) b.addAction(new Notification.Action.Builder(null, "Resume " + last,
        PendingIntent.getBroadcast(this, 4, new Intent(this, ActionReceiver.class).setAction(Timer.ACT_RESUME),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
    // In a huddle the notification shows immediately; otherwise the system may delay showing it.
    if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(huddle
      ? Notification.FOREGROUND_SERVICE_IMMEDIATE : Notification.FOREGROUND_SERVICE_DEFERRED);
    return b.build();
  }
  @Override public IBinder onBind(Intent i) { return null; }
  /**
   * A newer instance may already be registered, so only this one clears itself.
   */
  @Override public void onDestroy() { if (inst == this) inst = null; super.onDestroy(); }
}
