/*
 * Drives KeepAliveService through Robolectric and checks its foreground notification for each
 * reason to stay up: a page waiting for push, a huddle, a running or paused timer. It also checks
 * that the service stops itself when nothing needs it, that Quit tears down and is remembered, and
 * when BootReceiver restarts it.
 */
package com.dalviren.hrms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The keep-alive service, huddles, the time tracker, Quit and restart. */
public class ServiceTest extends AppTest {
  KeepAliveService service() {
    // create() then startCommand(0, 1) runs onCreate and onStartCommand with no flags and start id
    // 1, as a real start would.
    return Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
  }

  Notification foreground(KeepAliveService s) { return shadowOf(s).getLastForegroundNotification(); }

  static String[] actions(Notification n) {
    String[] t = new String[n.actions.length];
    for (int i = 0; i < t.length; i++) t[i] = n.actions[i].title.toString();
    return t;
  }

  @Test public void keepAliveHoldsWebViewUntilPushIsReady() throws Exception {
    // While push is not ready the service must hold the WebView and stay in the foreground; once
    // it is ready, stopIfIdle must drop both.
    push("ready", false);
    KeepAliveService s = service();
    Notification n = foreground(s);
    assertEquals("Connected", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("bg_quiet", n.getChannelId());
    assertArrayEquals(new String[]{"Quit", "Hide this"}, actions(n));
    assertNotNull(Web.main);
    assertFalse(shadowOf(s).isStoppedBySelf());

    push("ready", true);
    KeepAliveService.stopIfIdle();
    assertTrue(shadowOf(s).isForegroundStopped());
    assertTrue(shadowOf(s).isStoppedBySelf());
  }

  @Test public void serviceStartedWithNothingToKeepStopsItself() throws Exception {
    KeepAliveService s = service();
    // Advancing the main looper's clock two seconds lets delayed work run; by then the service
    // must have stopped itself.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    assertTrue(shadowOf(s).isStoppedBySelf());
  }

  @Test public void huddleMakesMicrophoneServiceAndGrantsPageMicrophone() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    bridge().inHuddle(true);
    idle();
    // getNextStartedService takes the start recorded on the app, which shows that inHuddle started
    // the service itself.
    assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    KeepAliveService s = service();
    Notification n = foreground(s);
    assertEquals("🎧 You're in a huddle", n.extras.getString(Notification.EXTRA_TITLE));
    assertArrayEquals(new String[]{"Quit"}, actions(n));
    // The service type is a bit mask, so only the microphone bit is tested.
    assertTrue((s.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0);

    String[] granted = new String[1];
    // Records the granted resource, or denied, so each decision of the chrome client can be read
    // back.
    PermissionRequest mic = new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse("https://hrms.example"); }
      @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
      @Override public void grant(String[] r) { granted[0] = r[0]; }
      @Override public void deny() { granted[0] = "denied"; }
    };
    WebView w = Web.ensure(app);
    shadowOf(w).getWebChromeClient().onPermissionRequest(mic);
    assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted[0]);
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    shadowOf(w).getWebChromeClient().onPermissionRequest(mic);
    assertEquals("denied", granted[0]);

    bridge().inHuddle(false);
    idle();
    assertTrue(shadowOf(s).isStoppedBySelf()); // push is ready, so nothing needs the service now
  }

  @Test public void timerShowsStopsAndResumes() throws Exception {
    push("ready", false);
    KeepAliveService s = service();
    bridge().timerState("{\"running\":{\"title\":\"Payroll audit\",\"project\":\"Finance\","
        + "\"startedAt\":\"2026-12-15T08:00:00Z\"}}");
    Notification n = posted(null, Timer.ID);
    assertEquals("⏱ Payroll audit", n.extras.getString(Notification.EXTRA_TITLE));
    // when must equal startedAt in epoch milliseconds, so the chronometer counts from the timer's
    // start rather than from posting.
    assertEquals(1797321600000L, n.when);
    assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    assertEquals("https://hrms.example/time-tracker", target(n.contentIntent).getStringExtra("url"));

    // The first action stops the timer: its notification must go and the page must be told to
    // stop.
    tap(n.actions[0].actionIntent, null);
    assertNull(posted(null, Timer.ID));
    assertTrue(js().endsWith("})('stop');"));

    bridge().timerState("{\"running\":null,\"last\":{\"title\":\"Payroll audit\"}}");
    idle();
    assertEquals("Payroll audit", Timer.lastTitle);
    Notification keep = foreground(s);
    // With only a last timer left, the keep-alive notification gains a third action, after Quit
    // and Hide this, that resumes it by title.
    assertEquals("Resume Payroll audit", keep.actions[2].title.toString());
    tap(keep.actions[2].actionIntent, null);
    assertTrue(js().endsWith("})('resume');"));
  }

  @Test public void quitTearsDownAndBootRestartsOnlyWithoutQuit() throws Exception {
    push("ready", false);
    KeepAliveService s = service();
    WebView w = Web.main;
    // Tapping Quit, the first action, must destroy the WebView, clear Web.main, stop the service
    // and set quit in the vc prefs.
    tap(foreground(s).actions[0].actionIntent, null);
    assertTrue(shadowOf(w).wasDestroyCalled());
    assertNull(Web.main);
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertTrue(app.getSharedPreferences("vc", 0).getBoolean("quit", false));

    // Clears earlier starts so the checks below see only what BootReceiver starts.
    shadowOf(app).clearStartedServices();
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // While quit is set even boot completion must not start the service; once it is cleared,
    // screen-on still must not, but a package update must.
    assertNull(shadowOf(app).getNextStartedService());
    app.getSharedPreferences("vc", 0).edit().putBoolean("quit", false).apply();
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
    assertNull(shadowOf(app).getNextStartedService());
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
