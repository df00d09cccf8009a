// Stand-in for FCM's FirebaseMessaging: hands out this install's device token. The token is
// made once per install (kept in the app's prefs) and tied to the FirebaseApp's project; with no
// FirebaseApp initialised the task fails, as it does on a device.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.UUID;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  private FirebaseMessaging() {}

  public static FirebaseMessaging getInstance() { return INSTANCE; }

  public Task<String> getToken() {
    List<FirebaseApp> apps = FirebaseApp.getApps(null);
    if (apps.isEmpty()) return Task.failed(new IllegalStateException("Default FirebaseApp is not initialized"));
    FirebaseApp app = apps.get(0);
    SharedPreferences p = app.getApplicationContext().getSharedPreferences("fcm_stub", 0);
    synchronized (this) {
      String token = p.getString("token", null);
      if (token == null) {
        // A random UUID as hex; real FCM tokens come from its servers and are far longer.
        token = UUID.randomUUID().toString().replace("-", "");
        p.edit().putString("token", token).apply();
      }
      return Task.done(token);
    }
  }
}
