package com.dalviren.hrms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.webkit.CookieManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/** Server push over FCM. FCM provisioning is fetched from /api/app/fcm-config and cached in prefs;
    once Firebase is up, this device's token is registered with the server. Also de-duplicates
    incoming notifications. */
final class Push {
  private Push() {}

  static final String APP_NAME = "[DEFAULT]";
  private static volatile boolean ready;
  /**
   * Epoch ms of the last registration attempt; 0 means the next register() is not throttled.
   */
  private static volatile long lastReg;

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("vc_push", Context.MODE_PRIVATE);
  }

  /** Starts FCM from the cached config, then refreshes the config in the background. */
  static void init(Context ctx) {
    Context a = ctx.getApplicationContext();
    try {
      // On first run no config is cached yet, so start() returns at once and push stays off until
      // the fetch below succeeds.
      start(a, prefs(a).getString("cfg", ""));
    } catch (Throwable ignored) {}
    // Refresh provisioning in the background; if needed, bring FCM up now,
    // then register the device.
    new Thread(() -> {
      try {
        String s = http("GET", "https://hrms.example/api/app/fcm-config", null, false);
        if (s == null) return;
        JSONObject cj = new JSONObject(s);
        if (!cj.optBoolean("ok") || cj.optJSONObject("android") == null) return; // not configured -> stay no-push
        String cfg = cj.getJSONObject("android").toString();
        // Only write prefs when the config actually changed.
        if (!cfg.equals(prefs(a).getString("cfg", ""))) prefs(a).edit().putString("cfg", cfg).apply();
        // start() is synchronized and checks ready again, so a race with the cached start above
        // cannot initialise Firebase twice.
        if (!ready) start(a, cfg);
        register(a, false);
      } catch (Throwable ignored) {}
    }).start();
  }

  /** Bring up the default FirebaseApp once. */
  private static synchronized void start(Context a, String cfg) {
    // ready becomes true only after a usable config; an empty or missing config leaves the app
    // without push.
    if (ready || cfg == null || cfg.length() == 0) return;
    try {
      JSONObject j = new JSONObject(cfg);
      String apiKey = j.optString("apiKey"), appId = j.optString("appId"),
             project = j.optString("projectId"), sender = j.optString("senderId");
      // senderId is optional here; the other three are required to build the options.
      if (apiKey.length() == 0 || appId.length() == 0 || project.length() == 0) return;
      // Reuse a default app that already exists instead of initialising it a second time.
      if (FirebaseApp.getApps(a).isEmpty()) {
        FirebaseApp.initializeApp(a, new FirebaseOptions.Builder().setApiKey(apiKey)
            .setApplicationId(appId).setProjectId(project).setGcmSenderId(sender).build());
      }
      ready = true;
      // With FCM up, the keep-alive service may no longer be needed.
      Web.ui.post(KeepAliveService::stopIfIdle);
    } catch (Throwable ignored) {}
  }

  static boolean isReady() { return ready; }

  /** (Re-)register this device's token; throttled to once per 10 minutes unless forced. */
  static void register(Context ctx, boolean force) {
    Context a = ctx.getApplicationContext();
    if (!ready) return; // push not provisioned yet — nothing to register
    long now = System.currentTimeMillis();
    // 10 * 60 * 1000 = 600000 ms. lastReg is set before the async token fetch, so calls within the
    // window are dropped even while a fetch is in flight; every failure path resets it to 0 so the
    // next call retries.
    if (!force && now - lastReg < 10 * 60 * 1000L) return;
    lastReg = now;
    try {
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
        if (t.isSuccessful() && t.getResult() != null) send(a, t.getResult());
        else lastReg = 0;
      });
    } catch (Throwable e) { lastReg = 0; }
  }

  /** Posts the token and device state to the server; on failure the throttle is reset. */
  static void send(Context a, String token) {
    new Thread(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("token", token);
        body.put("version", App.VERSION);
        body.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        body.put("sdk", Build.VERSION.SDK_INT);
        body.put("notifications", Notifs.allowed(a));
        body.put("sound", !Notifs.messagesSilent(a));  // the user wants message sounds on/off
        // Whether the app is exempt from battery optimizations. Best-effort.
        boolean battery = false;
        try {
          PowerManager pm = a.getSystemService(PowerManager.class);
          battery = pm != null && pm.isIgnoringBatteryOptimizations(a.getPackageName());
        } catch (Throwable ignored) {}
        body.put("battery", battery);
        String r = http("POST", "https://hrms.example/api/app/push/register", body.toString(), true);
        // The token is stored only after a 2xx reply; null also covers a missing session cookie.
        if (r == null) lastReg = 0; else prefs(a).edit().putString("token", token).apply();
      } catch (Throwable e) { lastReg = 0; }
    }).start();
  }

  /** Blocking HTTP helper (never call on main). Optionally carries the WebView session cookie
      and returns null when it is missing. Returns the body (about 20000 chars max) on 2xx, else null. */
  static String http(String method, String url, String body, boolean withCookie) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(10000);
      c.setReadTimeout(15000);
      c.setRequestMethod(method);
      c.setRequestProperty("Accept", "application/json");
      c.setRequestProperty("X-VC-App", "android/" + App.VERSION);
      if (withCookie) {
        String ck = CookieManager.getInstance().getCookie("https://hrms.example");
        // Without a session cookie no request is sent and the caller sees a failure.
        if (ck == null || ck.length() == 0) return null;
        c.setRequestProperty("Cookie", ck);
      }
      if (body != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
      }
      int code = c.getResponseCode();
      if (code < 200 || code >= 300) return null;
      try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
        char[] buf = new char[8192];
        StringBuilder sb = new StringBuilder();
        int n;
        // The cap is checked after each append, so the result can exceed 20000 chars by up to one
        // 8192-char chunk.
        while ((n = in.read(buf)) > 0) {
          sb.append(buf, 0, n);
          if (sb.length() > 20000) break;
        }
        return sb.toString();
      }
    } catch (Throwable e) { return null; }
    finally { if (c != null) try { c.disconnect(); } catch (Throwable ignored) {} }
  }

  // ── De-dupe ──────────────────────────────────────────────────────────────────
  // Recently seen ids and title/body keys, bounded to the newest 300 entries.
  private static final LinkedHashSet<String> SEEN = new LinkedHashSet<>();
  private static String clip(String s, int n) {
    String v = s == null ? "" : s.trim();
    return v.length() > n ? v.substring(0, n) : v;
  }
  /**
   * Returns false if either the id or the title/body key was seen before. Both keys are recorded
   * even for a duplicate, so two pushes with different ids but the same text count as one. An
   * empty id only uses the text key.
   */
  static synchronized boolean fresh(String id, String title, String body, String kind) {
    if ("call".equals(kind)) return true; // never drop a call
    String key = id == null ? "" : id.trim();
    String textKey = "tx|" + clip(title, 80) + "|" + clip(body, 80);
    boolean duplicate = false;
    if (key.length() > 0 && SEEN.contains(key)) duplicate = true;
    if (SEEN.contains(textKey)) duplicate = true;
    if (key.length() > 0) SEEN.add(key);
    SEEN.add(textKey);
    while (SEEN.size() > 300) SEEN.remove(SEEN.iterator().next());
    return !duplicate;
  }
  /**
   * Shares the SEEN set and its 300-entry bound with fresh(). A null or empty tag is always
   * treated as new.
   */
  static synchronized boolean first(String tag) {
    if (tag == null || tag.length() == 0) return true;
    if (SEEN.contains(tag)) return false;
    SEEN.add(tag);
    while (SEEN.size() > 300) SEEN.remove(SEEN.iterator().next()); // bound memory
    return true;
  }
}
