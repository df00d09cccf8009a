package com.dalviren.hrms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.google.firebase.messaging.RemoteMessage;

/** Page, chat and call notifications, their actions, push routing, settings. */
public class NotificationTest extends AppTest {
  static String chat(String cid, String sender, String body) throws Exception {
    return new JSONObject().put("cid", cid).put("sender", sender).put("title", sender).put("body", body)
        .put("avatar", "/avatar.png").put("url", "https://hrms.example/chat?c=" + cid).toString();
  }

  Notification chatPosted(String cid) throws Exception {
    return await(() -> posted("vc", ChatNotifs.idFor(cid)));
  }

  static List<Notification.MessagingStyle.Message> messages(Notification n) {
    return Notification.MessagingStyle.Message.getMessagesFromBundleArray(
        n.extras.getParcelableArray(Notification.EXTRA_MESSAGES));
  }

  @Test public void pageNotificationShowsOnceAndCancels() throws Exception {
    Bridge b = bridge();
    b.notify("Leave approved", "Your leave on 3 Jan is approved", "/leave/12", "lv-12", "leave");
    b.notify("Leave approved", "Your leave on 3 Jan is approved", "/leave/12", "push-88", "leave");
    assertEquals(1, shadowOf(nm).size());
    Notification n = posted("vc", Notifs.idFor("lv-12", "", "", ""));
    assertEquals("Leave approved", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("https://portal.example/leave/12", target(n.contentIntent).getStringExtra("url"));
    assertEquals(MainActivity.class.getName(), target(n.contentIntent).getComponent().getClassName());
    b.cancel("lv-12");
    assertEquals(0, shadowOf(nm).size());
  }

  @Test public void bridgeDropsForeignTargetsAndClipsText() throws Exception {
    String title = "T".repeat(130);
    bridge().notify(title, " body ", "https://elsewhere.example/x", "far", "");
    Notification n = posted("vc", Notifs.idFor("far", "", "", ""));
    assertEquals(120, n.extras.getString(Notification.EXTRA_TITLE).length());
    assertEquals("body", n.extras.getString(Notification.EXTRA_TEXT));
    assertNull(target(n.contentIntent).getStringExtra("url"));
  }

  @Test public void chatNotificationWithAvatarActionsShortcutAndSummary() throws Exception {
    CookieManager.getInstance().setCookie("https://hrms.example", "sid=chat");
    bridge().notify2(chat("c1", "Asha Rao", "Lunch at one?"));
    Notification n = chatPosted("c1");
    assertEquals("chat_chime", n.getChannelId());
    assertEquals("Lunch at one?", messages(n).get(0).getText().toString());
    assertEquals("Asha Rao", messages(n).get(0).getSenderPerson().getName().toString());
    assertEquals("Reply", n.actions[0].title.toString());
    assertEquals("reply", n.actions[0].getRemoteInputs()[0].getResultKey());
    assertEquals("Mark as read", n.actions[1].title.toString());
    assertEquals("conv_c1", n.getShortcutId());
    ShortcutInfo shortcut = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
    assertEquals("conv_c1", shortcut.getId());
    assertEquals("https://hrms.example/chat?c=c1", shortcut.getIntent().getStringExtra("url"));
    assertNotNull(ChatNotifs.PHOTOS.get("/avatar.png")); // fetched from the portal, not initials
    assertNull(posted("vc", 6052956));

    bridge().notify2(chat("c2", "Ravi Iyer", "Standup moved"));
    chatPosted("c2");
    assertEquals("2 chats", posted("vc", 6052956).extras.getString(Notification.EXTRA_TEXT));
  }

  /** Reply typed into the notification and sent. */
  void reply(Notification.Action reply, String typed) throws Exception {
    Intent fill = new Intent();
    Bundle text = new Bundle();
    text.putCharSequence("reply", typed);
    RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fill, text);
    tap(reply.actionIntent, fill);
  }

  @Test public void replyIsSentThroughWebViewAndShownAsYou() throws Exception {
    bridge().notify2(chat("c3", "Meera", "Can you review?"));
    reply(chatPosted("c3").actions[0], " On it ");
    assertTrue(js().contains("https://portal.example/chat/messages"));
    assertTrue(js().contains("(\"c3\",\"On it\")"));
    List<Notification.MessagingStyle.Message> m = messages(posted("vc", ChatNotifs.idFor("c3")));
    assertEquals("You", m.get(1).getSenderPerson().getName().toString());
    assertEquals("On it", m.get(1).getText().toString());

    bridge().replyDone("c3", "On it", true);
    assertNull(posted("vc", Notifs.idFor("replyfail", "", "", "")));
    bridge().replyDone("c3", "On it", false);
    Notification fail = posted("vc", Notifs.idFor("replyfail", "", "", ""));
    assertEquals("Your reply was not sent", fail.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("https://portal.example/chat?conversationId=c3", target(fail.contentIntent).getStringExtra("url"));
  }

  @Test public void blankReplyIsDropped() throws Exception {
    bridge().notify2(chat("c5", "Meera", "Ping"));
    reply(chatPosted("c5").actions[0], "   ");
    assertNull(js());
    assertEquals(1, messages(posted("vc", ChatNotifs.idFor("c5"))).size());
  }

  @Test public void markAsReadDismissesAndMarksConversation() throws Exception {
    bridge().notify2(chat("c4", "Meera", "Done"));
    tap(chatPosted("c4").actions[1].actionIntent, null);
    assertNull(posted("vc", ChatNotifs.idFor("c4")));
    assertTrue(js().contains("https://portal.example/chat/conversations/'+encodeURIComponent(\"c4\")+'/read'"));
  }

  static RemoteMessage message(String... kv) {
    Map<String, String> m = new java.util.HashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
    return new RemoteMessage(m);
  }

  @Test public void huddleCallRingsEvenInFrontWithDeclineAndJoin() throws Exception {
    MainActivity.resumed = true;
    PushService s = Robolectric.setupService(PushService.class);
    s.onMessageReceived(message("kind", "call", "tag", "huddle-9", "title", "Design huddle", "sender", "Ravi Iyer"));
    int id = Notifs.idFor("huddle-9", "", "", "");
    Notification n = await(() -> posted("vc", id));
    assertEquals("huddles", n.getChannelId());
    assertEquals(Notification.CATEGORY_CALL, n.category);
    PendingIntent join = n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
    assertEquals("https://hrms.example/chat", target(join).getStringExtra("url"));
    tap(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class), null);
    assertNull(posted("vc", id));
  }

  @Test public void pushIsRoutedAndSkippedWhileAppIsInFront() throws Exception {
    PushService s = Robolectric.setupService(PushService.class);
    MainActivity.resumed = true;
    s.onMessageReceived(message("kind", "msg", "cid", "c8", "title", "Asha", "body", "skipped"));
    s.onMessageReceived(message("kind", "task", "tag", "t-1", "title", "Task due", "body", "skipped"));
    idle();
    assertEquals(0, shadowOf(nm).size());

    MainActivity.resumed = false;
    s.onMessageReceived(message("kind", "task", "tag", "t-1", "title", "Task due", "body", "Report by 5",
        "url", "https://hrms.example/tasks/1"));
    Notification task = posted("vc", Notifs.idFor("t-1", "", "", ""));
    assertEquals(Notifs.CH, task.getChannelId());
    assertEquals("https://hrms.example/tasks/1", target(task.contentIntent).getStringExtra("url"));
    s.onMessageReceived(message("title", "Asha", "body", "Hello", "tag", "m-7"));
    assertEquals("chat_chime", await(() -> posted("vc", ChatNotifs.idFor("m-7"))).getChannelId());
    s.onMessageReceived(message("kind", "cancel", "tag", "t-1"));
    assertNull(posted("vc", Notifs.idFor("t-1", "", "", "")));
  }

  @Test public void nothingIsPostedWhileNotificationsAreOff() throws Exception {
    shadowOf(nm).setNotificationsEnabled(false);
    bridge().notify("Off", "muted", "", "off-1", "");
    ChatNotifs.post(app, new JSONObject(chat("c9", "Asha", "muted")), null, false, null);
    assertEquals(0, shadowOf(nm).size());
  }

  @Test public void notificationSettings() throws Exception {
    Bridge b = bridge();
    assertFalse(b.messagesSilent());
    nm.getNotificationChannel("chat_chime").setImportance(NotificationManager.IMPORTANCE_NONE);
    assertTrue(b.messagesSilent());

    b.openMessageSettings();
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, i.getAction());
    assertEquals("chat_chime", i.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    b.openNotificationSettings();
    i = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
    assertEquals(app.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }
}
