// Stand-in for FCM's FirebaseMessagingService: the Service that FCM's delivery hands messages and
// new tokens to. Nothing delivers here; a caller does so by calling these methods.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}

  @Override public IBinder onBind(Intent intent) { return null; }
}
