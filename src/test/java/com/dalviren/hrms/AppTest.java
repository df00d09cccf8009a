package com.dalviren.hrms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.PortalServer;

/** Robolectric host for the tests: App from the manifest, the portal stand-in running, and the
    app's static state back to a fresh process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  Application app;
  NotificationManager nm;

  @Before public void host() throws Exception {
    PortalServer.start();
    app = RuntimeEnvironment.getApplication();
    nm = app.getSystemService(NotificationManager.class);
    Web.main = null; Web.pop = null; Web.popVisible = false;
    MainActivity.resumed = false;
    KeepAliveService.inst = null; KeepAliveService.huddle = false;
    Timer.running = false; Timer.lastTitle = null;
    ChatNotifs.HIST.clear(); ChatNotifs.LAST.clear(); ChatNotifs.PHOTOS.clear();
    // App.onCreate fetches the portal's FCM config in the background: let that land first. The
    // JVM's first App starts before the portal stand-in, so its fetch is made again.
    if (!Push.isReady()) Push.init(app);
    await(() -> Push.isReady() && !Push.prefs(app).getString("cfg", "").isEmpty());
    // The fetch goes on to start Firebase and register: let it end, so a test may turn push off.
    for (Thread t : Thread.getAllStackTraces().keySet())
      for (StackTraceElement e : t.getStackTrace())
        if (t != Thread.currentThread() && e.getClassName().startsWith(Push.class.getName())) { t.join(10000); break; }
  }

  /** Runs the main looper until the value is there (not null, not false); background threads go on. */
  static <T> T await(Supplier<T> s) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
      idle();
      T v = s.get();
      if (v != null && !Boolean.FALSE.equals(v)) return v;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static void push(String field, Object value) throws Exception {
    Field f = Push.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** The object the page calls as window.VcAndroid. */
  Bridge bridge() { return (Bridge) shadowOf(Web.ensure(app)).getJavascriptInterface("VcAndroid"); }

  String js() { return shadowOf(Web.ensure(app)).getLastEvaluatedJavascript(); }

  Notification posted(String tag, int id) { return shadowOf(nm).getNotification(tag, id); }

  static Intent target(PendingIntent p) { return shadowOf(p).getSavedIntent(); }

  /** A tap on a notification or one of its actions. */
  void tap(PendingIntent p, Intent fill) throws Exception {
    p.send(app, 0, fill);
    idle();
  }
}
