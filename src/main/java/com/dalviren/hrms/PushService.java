package com.dalviren.hrms;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/** FCM receiver. Data messages are normalised to a JSON payload:
      - while MainActivity is resumed, everything except `call` is skipped;
      - `cancel` retracts the notification with the given tag;
      - chat-like messages go to ChatNotifs, the rest to Notifs.showOnce. */
public class PushService extends FirebaseMessagingService {

  @Override public void onMessageReceived(RemoteMessage m) {
    try {
      Map<String, String> data = m.getData();
      if (data == null || data.isEmpty()) return;
      // A call is shown even while the app is in front.
      if (MainActivity.resumed && !"call".equals(data.get("kind"))) return; // app in front → don't double up
      // Retract the notification with this tag.
      if ("cancel".equals(data.get("kind"))) {
        Notifs.cancel(this, data.get("tag"));
        return;
      }
      JSONObject payload = new JSONObject();
      // All values are copied as strings; only "group" is turned into a boolean below.
      for (Map.Entry<String, String> e : data.entrySet()) payload.put(e.getKey(), e.getValue());
      if (data.containsKey("group")) payload.put("group", "true".equals(data.get("group")));
      // A missing kind counts as "msg", so such messages go to ChatNotifs.
      String kind = payload.optString("kind", "msg");
      boolean chatLike = "msg".equals(kind) || "thread".equals(kind) || "call".equals(kind)
          || payload.has("cid") || payload.has("avatar");
      if (chatLike) ChatNotifs.show(this, payload.toString());
      else Notifs.showOnce(this, payload.optString("title"), payload.optString("body"),
          payload.optString("url"), payload.optString("tag"), kind); // non-chat compact push
    } catch (Throwable ignored) {}
  }

  @Override public void onNewToken(String token) {
    // Send directly: Push.register() may not be ready yet or may be throttled.
    Push.send(getApplicationContext(), token);
  }
}
