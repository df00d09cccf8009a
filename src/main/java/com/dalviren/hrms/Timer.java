package com.dalviren.hrms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.time.Instant;

import org.json.JSONObject;

/** Time-tracker ongoing notification (chronometer + Stop), driven by the web app over the
    VcAndroid bridge. Stop/Resume are forwarded into the web app, or to /api/vc/app/timer. */
public class Timer {

  static final int ID = 7;
  static final String CH = "timer";
  static final String ACT_STOP = "com.dalviren.hrms.TIMER_STOP";
  static final String ACT_RESUME = "com.dalviren.hrms.TIMER_RESUME";
  static volatile boolean running;
  // Title of the last stopped task, if any
  static volatile String lastTitle;

  static void channel(Context c) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    // The channel is created only once; an existing channel keeps the settings it already has.
    if (nm == null || nm.getNotificationChannel(CH) != null) return;
    NotificationChannel ch = new NotificationChannel(CH, "Time tracker", NotificationManager.IMPORTANCE_LOW);
    ch.setDescription("The task you are timing, with a Stop button");
    ch.setShowBadge(false);
    nm.createNotificationChannel(ch);
  }

  /** Bridge callback (VcAndroid.timerState). running → chronometer + Stop; stopped → clears the
      notification and remembers the last task's title. The keep-alive service is refreshed on change. */
  static void update(Context c, String json) {
    try {
      JSONObject cur = new JSONObject(json);
      JSONObject run = cur.optJSONObject("running");
      JSONObject last = cur.optJSONObject("last");
      NotificationManager nm = c.getSystemService(NotificationManager.class);
      // Snapshot the state before it changes, so the keep-alive refresh below runs only when
      // something differs.
      boolean wasRunning = running;
      String wasLast = lastTitle;
      if (run != null) {
        // RUNNING — live chronometer + Stop.
        running = true;
        channel(c);
        String title = run.optString("title", "Timer");
        String project = run.optString("project", "");
        // Request code 71 is kept separate from the content intent's 72, so neither PendingIntent
        // replaces the other.
        PendingIntent stop = PendingIntent.getBroadcast(c, 71,
            new Intent(c, ActionReceiver.class).setAction(ACT_STOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A missing or unparsable startedAt makes the chronometer count from now.
        Notification.Builder b = new Notification.Builder(c, CH)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setColor(0xFF0E8A8F)
            .setContentTitle("⏱ " + clip(title, 70))
            .setContentText(project.length() > 0 ? clip(project, 60) : "Time tracker")
            .setWhen(iso(run.optString("startedAt", "")))
            .setUsesChronometer(true).setShowWhen(true)
            .setOngoing(true)
            // Alert once; later updates are silent.
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setContentIntent(Notifs.open(c, "https://hrms.example/time-tracker", 72))
            .addAction(new Notification.Action.Builder(null, "Stop", stop).build());
        if (nm != null) nm.notify(ID, b.build());
        lastTitle = null; // a run supersedes any stopped state
      } else {
        // STOPPED — remember the task title.
        running = false;
        if (nm != null) nm.cancel(ID); // the live (ongoing) notification always goes
        // Titles are clipped to 40 chars; a blank title is treated the same as no last task.
        lastTitle = last != null ? clip(last.optString("title", ""), 40) : null;
        if (lastTitle != null && lastTitle.length() == 0) lastTitle = null;
      }
      // Refresh the keep-alive service's foreground state only on change.
      if (wasRunning != running || !(wasLast == null ? lastTitle == null : wasLast.equals(lastTitle))) {
        if (KeepAliveService.inst != null) {
          // inst is checked again inside the posted task because the service may stop before it
          // runs.
          Web.ui.post(() -> { if (KeepAliveService.inst != null) KeepAliveService.inst.goForeground(); });
        }
      }
    } catch (Exception ignored) {}
  }

  /** Stop/Resume tapped. Stop clears the notification immediately; the action is then passed to
      the web app's window.vcAppTimer, or posted to /api/vc/app/timer with the result fed back
      into the bridge. */
  static void act(Context c, String action) {
    // Any action other than ACT_STOP is handled as resume.
    final String cmd = ACT_STOP.equals(action) ? "stop" : "resume";
    if ("stop".equals(cmd)) {
      // Clear immediately rather than waiting for update().
      NotificationManager nm = c.getSystemService(NotificationManager.class);
      if (nm != null) nm.cancel(ID);
      running = false;
    }
    // cmd is always one of two fixed words, so it is placed into the script literal as it is.
    Web.ui.post(() -> Web.ensure(c).evaluateJavascript(
        "(function(a){try{if(window.vcAppTimer){window.vcAppTimer(a);return;}}catch(e){}"
        + "fetch('https://hrms.example/api/vc/app/timer',{method:'POST',credentials:'include',"
        + "headers:{'Content-Type':'application/json'},body:JSON.stringify({action:a})})"
        + ".then(function(r){return r.json();})"
        + ".then(function(j){try{VcAndroid.timerState(JSON.stringify(j));}catch(e){}}).catch(function(){});"
        + "})('" + cmd + "');", null));
  }

  /** ISO instant → epoch ms; falls back to now. */
  static long iso(String s) {
    try { return Instant.parse(s).toEpochMilli(); } catch (Exception e) { return System.currentTimeMillis(); }
  }

  /** Replace control chars with spaces, trim, and clip with an ellipsis. */
  static String clip(String s, int max) {
    if (s == null) return "";
    String t = s.replaceAll("[\\p{Cntrl}]", " ").trim();
    // The result is never longer than max. Example: max 5 and "abcdefg" give "abcd…", four chars
    // plus the ellipsis.
    return t.length() > max ? t.substring(0, max - 1) + "…" : t;
  }
}
