package com.dalviren.hrms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Message;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import stub.PortalServer;

/** The launcher screen, target pages, links, the popup and small bridge calls. */
public class LaunchTest extends AppTest {
  static FrameLayout frame(MainActivity a) {
    return (FrameLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void launchShowsPortalAndStartsServiceUntilPushIsReady() throws Exception {
    app.getSharedPreferences("vc", 0).edit().putBoolean("quit", true).apply();
    push("ready", false);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = c.get();
    TypedValue bg = new TypedValue();
    a.getTheme().resolveAttribute(android.R.attr.windowBackground, bg, true);
    assertNotEquals(R.drawable.splash_bg, bg.resourceId);
    assertSame(Web.main, frame(a).getChildAt(0));
    assertEquals("https://hrms.example/", shadowOf(Web.main).getLastLoadedUrl());
    assertTrue(bridge() instanceof Bridge);
    assertFalse(app.getSharedPreferences("vc", 0).getBoolean("quit", true));
    assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
        .containsAll(List.of(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)));
    assertTrue(MainActivity.resumed);

    // Once push is ready, coming back to the app registers the device.
    CookieManager.getInstance().setCookie("https://hrms.example", "sid=launch");
    push("ready", true);
    push("lastReg", 0L);
    c.pause();
    assertFalse(MainActivity.resumed);
    c.resume();
    assertEquals("2.4.1", await(() -> PortalServer.DEVICES.get("sid=launch")).getString("version"));
  }

  @Test public void notificationAndShortcutsOpenTheirPage() throws Exception {
    List<String> urls = new ArrayList<>();
    XmlResourceParser x = app.getResources().getXml(R.xml.shortcuts);
    for (int e; (e = x.next()) != XmlPullParser.END_DOCUMENT; )
      if (e == XmlPullParser.START_TAG && "extra".equals(x.getName()))
        urls.add(x.getAttributeValue("http://schemas.android.com/apk/res/android", "value"));
    assertEquals(List.of("https://hrms.example/chat", "https://hrms.example/tasks",
        "https://hrms.example/time-tracker"), urls);

    Intent tap = target(Notifs.open(app, "https://hrms.example/leave/3", 9));
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap).setup();
    assertEquals("https://hrms.example/leave/3", shadowOf(Web.main).getLastLoadedUrl());
    c.newIntent(new Intent(app, MainActivity.class).putExtra("url", urls.get(1)));
    assertEquals(urls.get(1), shadowOf(Web.main).getLastLoadedUrl());
    // Only portal pages are loaded from an intent.
    c.newIntent(new Intent(app, MainActivity.class).putExtra("url", "https://elsewhere.example/x"));
    assertEquals(urls.get(1), shadowOf(Web.main).getLastLoadedUrl());
  }

  static WebResourceRequest request(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
  }

  @Test public void portalLinksStayAndOthersOpenOutside() throws Exception {
    WebView w = Web.ensure(app);
    assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request("https://portal.example/chat")));
    assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request("https://news.example/a")));
    Intent out = shadowOf(app).getNextStartedActivity();
    assertEquals(Uri.parse("https://news.example/a"), out.getData());
    assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    bridge().openExternal("tel:123");
    bridge().openExternal("intent://x#Intent;end");
    idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    bridge().openExternal("http://docs.example/b");
    idle();
    assertEquals(Uri.parse("http://docs.example/b"), shadowOf(app).getNextStartedActivity().getData());
  }

  @Test public void popupWindowGetsItsOwnBridgeAndCloses() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView w = Web.main;
    WebChromeClient chrome = shadowOf(w).getWebChromeClient();
    WebView.WebViewTransport t = w.new WebViewTransport();
    assertTrue(chrome.onCreateWindow(w, false, true, Message.obtain(Web.ui, 0, t)));
    WebView pop = t.getWebView();
    Bridge popBridge = (Bridge) shadowOf(pop).getJavascriptInterface("VcAndroid");
    assertSame(pop, frame(a).getChildAt(1));
    assertTrue(popBridge.isForeground());
    assertFalse(bridge().isForeground());

    chrome.onCloseWindow(pop);
    assertEquals(1, frame(a).getChildCount());
    assertFalse(popBridge.isForeground());
    assertTrue(bridge().isForeground());
    MainActivity.resumed = false;
    assertFalse(bridge().isForeground());
  }

  @Test public void backClosesPopupThenGoesBackInPage() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView w = Web.main;
    shadowOf(w).getWebChromeClient().onCreateWindow(w, false, true, Message.obtain(Web.ui, 0, w.new WebViewTransport()));
    shadowOf(w).setCanGoBack(true);
    a.onBackPressed();
    assertNull(Web.pop);
    assertEquals(0, shadowOf(w).getGoBackInvocations());
    a.onBackPressed();
    assertEquals(1, shadowOf(w).getGoBackInvocations());
    assertFalse(a.isFinishing());
  }

  @Test public void smallBridgeCalls() throws Exception {
    Bridge b = bridge();
    assertEquals("2.4.1", b.version());
    b.toast("  Saved  ");
    idle();
    assertEquals("Saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    Web.main.loadUrl("https://hrms.example/offline");
    b.retry();
    idle();
    assertEquals("https://hrms.example/", shadowOf(Web.main).getLastLoadedUrl());
  }
}
