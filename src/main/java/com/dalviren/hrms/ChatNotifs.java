/*
 * Turns push payloads into Android chat or incoming-call notifications. show parses the JSON and
 * drops repeats through Push.fresh. It then fetches the avatar on a new thread and, on Web.ui,
 * routes to call() or post(), falling back to a plain Notifs.show on any exception. post appends
 * to the per-conversation history in HIST (at most 7 entries) and stores the payload in LAST. It
 * rebuilds a MessagingStyle notification, adds a conversation shortcut on API 30+, and refreshes
 * the group summary. addMine, cancel and clearAll work on the same maps, and PHOTOS caches rounded
 * avatars shared by photo() and addMine.
 */
package com.dalviren.hrms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Conversation-style chat notifications plus incoming huddle-call notifications. */
final class ChatNotifs {
  /**
   * Only static members are used; the private constructor keeps the class from being instantiated.
   */
  private ChatNotifs() {}

  /**
   * Result key of the RemoteInput attached to the Reply action; the typed reply is stored under
   * it.
   */
  static final String KEY_TEXT = "reply";
  static final String ACT_REPLY = "com.dalviren.hrms.REPLY";
  static final String ACT_READ  = "com.dalviren.hrms.READ";
  static final String ACT_DECLINE = "com.dalviren.hrms.DECLINE";
  /**
   * Shared by every chat notification and by the summary notification, so the system bundles them
   * together.
   */
  static final String GROUP = "vc_chat";

  /**
   * Base for resolving relative avatar paths and the URL whose cookies are sent with avatar
   * requests.
   */
  private static final String ORIGIN = "https://hrms.example";

  /** notification id from conversation key */
  static int idFor(String key) { return ("chat|" + key).hashCode() & 0x7fffffff; }

  /** key we use in maps (cid preferred, else push tag) */
  static String keyOf(JSONObject b) {
    // A payload whose cid is missing or empty is keyed by its tag, else its title, else "x". For
    // example, {"title":"Ann"} gives "Ann", so all such pushes share one history and one
    // notification id.
    String k = b.optString("cid", "");
    return k.length() > 0 ? k : b.optString("tag", b.optString("title", "x"));
  }

  // ── entry point ──
  static void show(final Context ctx, final String json) {
    // Malformed JSON drops the push silently, without even the plain fallback notification.
    final JSONObject b; try { b = new JSONObject(json); } catch (Exception e) { return; }
    String tag = b.optString("tag", ""), title = b.optString("title", ""),
           body = b.optString("body", ""), kind = b.optString("kind", "");
    // The duplicate check runs before any thread starts, so a rejected push costs no network work.
    if (!Push.fresh(tag, title, body, kind)) return;
    // Each accepted push starts its own thread; photo() may block on the network for up to the
    // connect and read timeouts.
    new Thread(() -> {
      // avatar is fetched off the main thread, the notification is posted on it
      Bitmap avatar = photo(b.optString("avatar", ""), b.optString("sender", b.optString("title", "")));
      Web.ui.post(() -> { try {
        // Kind "call" goes to the incoming-call path. Anything thrown while building the rich
        // notification falls back to a plain one built from the same fields.
        if ("call".equals(b.optString("kind"))) call(ctx, b, avatar); else post(ctx, b, avatar, false, null);
      } catch (Exception e) { Notifs.show(ctx, b.optString("title"), b.optString("body"), b.optString("url"), b.optString("tag"), b.optString("kind")); } });
    }).start();
  }

  // ── per-conv history + last payload ──
  static final Map<String, List<Object[]>> HIST = new HashMap<>(); // {Person, text, time}
  /**
   * The latest payload per key, kept so addMine can rebuild the conversation after the user
   * replies.
   */
  static final Map<String, JSONObject> LAST = new HashMap<>();

  /**
   * alertOnce and youReply are set only by addMine. A non-null youReply is logged as the user's
   * own message instead of the payload body.
   */
  static void post(Context ctx, JSONObject b, Bitmap avatar, boolean alertOnce, CharSequence youReply) {
    if (!Notifs.allowed(ctx)) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    final String key = keyOf(b), cid = b.optString("cid", "");
    final String url = b.optString("url", "");
    // The title stands in when sender is empty; "HRMS" is used only when title is absent too.
    String sender = b.optString("sender", ""); if (sender.length() == 0) sender = b.optString("title", "HRMS");
    final boolean grp = b.optBoolean("group", false);
    final String conv = b.optString("conv", "");
    // One id per conversation key. It serves as the notify id and the reply request code, and id +
    // 1 serves the mark-as-read request code.
    final int id = idFor(key);

    // The MessagingStyle user; messages authored by this Person render as the user's own.
    Person you = new Person.Builder().setName("You").setKey("me").build();
    Person.Builder pb = new Person.Builder().setName(sender)
        .setKey(b.optString("senderId", sender));
    if (avatar != null) pb.setIcon(Icon.createWithBitmap(avatar));
    final Person other = pb.build();

    List<Object[]> hl = HIST.get(key);
    if (hl == null) { hl = new ArrayList<>(); HIST.put(key, hl); }
    // our own reply is logged as "You", anything else as the sender; only the last 7 are kept
    if (youReply != null) hl.add(new Object[]{you, youReply, System.currentTimeMillis()});
    else hl.add(new Object[]{other, b.optString("body", ""), System.currentTimeMillis()});
    while (hl.size() > 7) hl.remove(0);
    // Stored even when rebuilding after a reply, so a later addMine still finds the payload.
    LAST.put(key, b);

    Notification.MessagingStyle st = new Notification.MessagingStyle(you);
    // Group chats show "#conv" as the conversation title, or "Group" when conv is empty.
    if (grp) { st.setConversationTitle(conv.length()>0 ? "#" + conv : "Group"); st.setGroupConversation(true); }
    // The casts follow the {Person, CharSequence, Long} layout of each HIST entry; the timestamp
    // was autoboxed to Long when stored.
    for (Object[] m : hl) st.addMessage(new Notification.MessagingStyle.Message(
        (CharSequence) m[1], (Long) m[2], (Person) m[0]));

    Notification.Builder n = new Notification.Builder(ctx, "chat_chime")
      .setSmallIcon(R.drawable.ic_notification_icon).setColor(0xFF0E8A8F)
      .setStyle(st).setCategory(Notification.CATEGORY_MESSAGE)
      .setGroup(GROUP)                       // all chats share one group
      .setAutoCancel(true)
      .setOnlyAlertOnce(alertOnce)           // don't re-buzz when we rebuild after our own reply
      .setShowWhen(true).setWhen(System.currentTimeMillis())
      .setContentIntent(Notifs.open(ctx, url, id));

    if (avatar != null) n.setLargeIcon(avatar);

    // The Reply and Mark as read broadcasts carry cid, so they are only offered when the payload
    // has one.
    if (cid.length() > 0) {
      RemoteInput ri = new RemoteInput.Builder(KEY_TEXT)
        .setLabel("Reply to " + (grp&&conv.length()>0? "#"+conv : sender)).build();
      // On API 31+ the reply intent must be mutable so the system can fill in the RemoteInput
      // text. FLAG_UPDATE_CURRENT refreshes the extras for the same request code.
      PendingIntent rp = PendingIntent.getBroadcast(ctx, id,
        new Intent(ctx, ActionReceiver.class).setAction(ACT_REPLY)
          .putExtra("key", key).putExtra("cid", cid),
        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
      Notification.Action.Builder ab = new Notification.Action.Builder(
        Icon.createWithResource(ctx, R.drawable.ic_notification_icon), "Reply", rp)
        .addRemoteInput(ri).setAllowGeneratedReplies(true);
      n.addAction(ab.build());

      PendingIntent rd = PendingIntent.getBroadcast(ctx, id + 1,
        new Intent(ctx, ActionReceiver.class).setAction(ACT_READ)
          .putExtra("key", key).putExtra("cid", cid),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      n.addAction(new Notification.Action.Builder(null, "Mark as read", rd).build());
    }

    // ── PLATFORM SHORTCUT — makes this a real CONVERSATION (notification avatar).
    if (Build.VERSION.SDK_INT >= 30) {
      try {
        // The same "conv_" + key id is pushed as a long-lived shortcut and set on the
        // notification, linking the two as one conversation.
        String peerKey = "conv_" + key;
        Intent open = new Intent(ctx, MainActivity.class).setAction(Intent.ACTION_VIEW).putExtra("url", url);
        ShortcutInfo.Builder sb = new ShortcutInfo.Builder(ctx, peerKey)
          .setShortLabel((grp && conv.length()>0) ? "#"+conv : (sender.length()>0 ? sender : "Chat"))
          .setLongLived(true).setIntent(open)
          .setPerson(other)
          .setIcon(avatar != null ? Icon.createWithAdaptiveBitmap(adaptive(avatar)) : Icon.createWithResource(ctx, R.mipmap.ic_launcher));
        ShortcutManager sm = ctx.getSystemService(ShortcutManager.class);
        if (sm != null) sm.pushDynamicShortcut(sb.build());
        // If anything earlier in this block throws, the notification is still posted, just without
        // a shortcut id.
        n.setShortcutId(peerKey);
      } catch (Exception ignored) {}
    }

    // Tag "vc" plus id is the pair that cancel and clearAll use to remove it.
    nm.notify("vc", id, n.build());
    summary(ctx, nm);
  }

  /** "New messages" group summary, shown once two or more chats are open. */
  static void summary(Context ctx, NotificationManager nm) {
    // HIST.size() counts conversation keys with history, so two keys give "2 chats".
    if (HIST.size() < 2) return;
    // A fixed id, also cancelled by cancel and clearAll. GROUP_ALERT_CHILDREN keeps the summary
    // itself silent, so only the chat notifications alert.
    nm.notify("vc", 6052956, new Notification.Builder(ctx, "chat_chime")
        .setSmallIcon(R.drawable.ic_notification_icon).setColor(0xFF0E8A8F)
        .setGroup(GROUP).setGroupSummary(true)
        .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
        .setAutoCancel(true)
        .setContentTitle("New messages").setContentText(HIST.size() + " chats")
        .setContentIntent(Notifs.open(ctx, "https://hrms.example/chat", 77)).build());
  }

  static void call(Context ctx, JSONObject b, Bitmap avatar) {
    if (!Notifs.allowed(ctx)) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Calls derive their id from the tag through Notifs.idFor, not from idFor, and the decline
    // intent uses id + 2 as its request code.
    String tag = b.optString("tag","call"); int id = Notifs.idFor(tag,"","","");
    String url = b.optString("url","");
    String name = b.optString("sender", b.optString("title","Huddle"));
    // Tapping or answering opens the payload URL, or the chat page when url is empty.
    PendingIntent open = Notifs.open(ctx, url.length()>0? url : "https://hrms.example/chat", id);
    PendingIntent dec = PendingIntent.getBroadcast(ctx, id + 2,
      new Intent(ctx, ActionReceiver.class).setAction(ACT_DECLINE).putExtra("tag", tag),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder n = new Notification.Builder(ctx, "huddles")
      .setSmallIcon(R.drawable.ic_notification_icon).setColor(0xFF0E8A8F)
      .setCategory(Notification.CATEGORY_CALL)
      .setContentTitle(b.optString("title", name))
      .setContentText(b.optString("body", "is calling you in a huddle"))
      .setContentIntent(open).setAutoCancel(true)
      .setTimeoutAfter(45000);
    if (avatar != null) n.setLargeIcon(avatar);
    // On API 31+ CallStyle supplies the decline and answer buttons from the same intents. Older
    // versions get the equivalent two plain actions.
    if (Build.VERSION.SDK_INT >= 31) {
      Person.Builder pb = new Person.Builder().setName(name).setImportant(true);
      if (avatar != null) pb.setIcon(Icon.createWithBitmap(avatar));
      n.setStyle(Notification.CallStyle.forIncomingCall(pb.build(), dec, open));
    } else {
      n.addAction(new Notification.Action.Builder(null, "Decline", dec).build());
      n.addAction(new Notification.Action.Builder(null, "Join huddle", open).build());
    }
    nm.notify("vc", id, n.build());
  }

  // ── live update hooks from the bridge ──
  static void addMine(Context ctx, String key, CharSequence text) {
    JSONObject b = LAST.get(key);
    // With no stored payload there is nothing to rebuild, so the conversation's notification and
    // history are cleared instead.
    if (b == null) { cancel(ctx, key); return; }
    // reuse the avatar cached in PHOTOS for this payload, else the initials that photo() falls back to
    Bitmap avatar = PHOTOS.get(b.optString("avatar","").trim());
    // alertOnce is true so the rebuilt notification does not alert again for the user's own reply.
    post(ctx, b, avatar != null ? avatar : initials(b.optString("sender", b.optString("title", ""))), true, text);
  }
  static void cancel(Context ctx, String key) {
    // Entries are removed before the size check so the summary test sees the remaining count. For
    // example, with two chats, cancelling one leaves one, and the summary is removed.
    HIST.remove(key); LAST.remove(key);
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    nm.cancel("vc", idFor(key));
    if (HIST.size() < 2) nm.cancel("vc", 6052956); // drop the summary once fewer than two chats remain
  }
  static void clearAll(Context ctx) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Iterates over a copy of the keys, since the ids are derived from them and the maps are
    // cleared only afterwards.
    for (String k : new ArrayList<>(HIST.keySet())) nm.cancel("vc", idFor(k));
    nm.cancel("vc", 6052956);
    HIST.clear(); LAST.clear();
  }

  // ── photo helpers (cookie + same-host guarded so the cookie never leaks off-host) ──
  static final Map<String,Bitmap> PHOTOS = Collections.synchronizedMap(new HashMap<>());
  /**
   * Results are cached by the trimmed URI, and only successfully decoded photos are cached.
   * Initials are regenerated on every miss, including hosts that fail Web.isHrms, non-200
   * responses and exceptions.
   */
  static Bitmap photo(String uri, String name) {
    uri = uri == null ? "" : uri.trim();
    if (uri.length() > 0) {
      Bitmap cached = PHOTOS.get(uri);
      if (cached != null) return cached;
      try {
        // Relative paths are resolved against ORIGIN, so "img/a.png" becomes ORIGIN + "/img/a.png".
        String url = uri.startsWith("http") ? uri : ORIGIN + (uri.startsWith("/") ? uri : "/" + uri);
        if (Web.isHrms(url)) {
          HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
          try {
            c.setConnectTimeout(6000); c.setReadTimeout(8000);
            // The cookies for ORIGIN are attached only after the Web.isHrms check has passed for
            // the resolved URL.
            String ck = CookieManager.getInstance().getCookie(ORIGIN); if (ck != null) c.setRequestProperty("Cookie", ck);
            if (c.getResponseCode() == 200) {
              Bitmap b; try (InputStream in = c.getInputStream()) { b = BitmapFactory.decodeStream(in); }
              if (b != null) { Bitmap circ = round(b); PHOTOS.put(uri, circ); return circ; }
            }
          } finally { c.disconnect(); }
        }
      } catch (Exception ignored) {}
    }
    return initials(name);
  }
  /**
   * The photo is center-cropped and scaled to 192×192. An opaque oval is drawn first, then SRC_IN
   * keeps photo pixels only where the oval is, which leaves transparent corners.
   */
  static Bitmap round(Bitmap s) {
    int size = 192;
    Bitmap scaled = Bitmap.createScaledBitmap(centerCrop(s), size, size, true);
    Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(out); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    c.drawOval(new RectF(0,0,size,size), p);
    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    c.drawBitmap(scaled, 0, 0, p);
    return out;
  }
  static Bitmap centerCrop(Bitmap s) {
    int w = s.getWidth(), h = s.getHeight(), side = Math.min(w,h);
    // For example, a 300×200 image gives side 200 and an x offset of (300−200)/2 = 50, cropping
    // the middle square.
    return Bitmap.createBitmap(s, (w-side)/2, (h-side)/2, side, side);
  }
  static Bitmap initials(String name) {
    int size = 192;
    Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG); bg.setColor(0xFF0E8A8F);
    c.drawOval(new RectF(0,0,size,size), bg);
    String n = name==null? "" : name.trim();
    StringBuilder in = new StringBuilder();
    // Takes the first letter of at most two whitespace-separated words, so "ann lee smith" gives
    // "AL". A blank or null name falls back to "V".
    for (String w : n.split("\\s+")) if (w.length()>0 && in.length()<2)
      in.append(w.substring(0,1).toUpperCase());
    String ini = in.length()==0? "V" : in.toString();
    Paint tx = new Paint(Paint.ANTI_ALIAS_FLAG);
    tx.setColor(0xFFFFFFFF); tx.setTextSize(78);
    tx.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    Rect r = new Rect();
    tx.getTextBounds(ini, 0, ini.length(), r);
    // Centers the glyphs by their measured bounds. Subtracting r.left and r.bottom corrects for
    // the glyph offsets from the drawing origin and the baseline.
    c.drawText(ini, size/2f - r.width()/2f - r.left, size/2f + r.height()/2f - r.bottom, tx);
    return b;
  }
  /** Shortcut icons are adaptive (a shape-changing mask). Padding the square bitmap out keeps the
   *  avatar from bleeding into the edges when launchers crop to a circle/squircle.  */
  static Bitmap adaptive(Bitmap s) {
    // A 192 px image centered with a 48 px white border on a 288 px canvas, so the image fills two
    // thirds of each side.
    int out = 288, inner = 192, p = (out - inner) / 2;
    Bitmap bmp = Bitmap.createBitmap(out, out, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    c.drawColor(0xFFFFFFFF);
    Bitmap i = Bitmap.createScaledBitmap(s, inner, inner, true);
    c.drawBitmap(i, p, p, null);
    return bmp;
  }
}
