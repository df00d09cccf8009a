package com.dalviren.hrms;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Arrays;

/** The one app-wide WebView (plus the page's popup window), made from the application context so
    it outlives the Activity: the keep-alive service and the notification actions use it too. */
final class Web {
  private Web() {}

  static final Handler ui = new Handler(Looper.getMainLooper());
  static final String HOME = "https://hrms.example/";
  static WebView main, pop;
  /** True while the page's popup window is open over the main page. */
  static volatile boolean popVisible;
  /** The Activity's frame that shows the WebViews; null while no Activity is open. */
  private static FrameLayout host;

  /** The shared WebView, made and pointed at the portal on the first call. */
  static WebView ensure(Context ctx) {
    if (main == null) {
      main = make(ctx.getApplicationContext(), false);
      main.loadUrl(HOME);
    }
    return main;
  }

  private static WebView make(Context a, boolean isPop) {
    WebView w = new WebView(a);
    WebSettings s = w.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setSupportMultipleWindows(true);
    s.setJavaScriptCanOpenWindowsAutomatically(true);
    w.addJavascriptInterface(new Bridge(isPop), "VcAndroid");
    w.setWebViewClient(CLIENT);
    w.setWebChromeClient(CHROME);
    return w;
  }

  /** https on the portal's hosts. */
  static boolean isHrms(String url) {
    if (url == null) return false;
    Uri u = Uri.parse(url);
    String h = u.getHost();
    return "https".equals(u.getScheme()) && ("hrms.example".equals(h) || "portal.example".equals(h));
  }

  /** Portal pages stay in the WebView; every other link opens outside the app. */
  static final WebViewClient CLIENT = new WebViewClient() {
    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
      if (isHrms(r.getUrl().toString())) return false;
      openOutside(r.getUrl());
      return true;
    }
  };

  static final WebChromeClient CHROME = new WebChromeClient() {
    @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean gesture, Message m) {
      closePop();
      pop = make(v.getContext(), true);
      ((WebView.WebViewTransport) m.obj).setWebView(pop);
      m.sendToTarget();
      popVisible = true;
      show(pop);
      return true;
    }

    @Override public void onCloseWindow(WebView w) { if (w == pop) closePop(); }

    /** The huddle's microphone: granted only while the app holds RECORD_AUDIO. */
    @Override public void onPermissionRequest(PermissionRequest r) {
      boolean mic = App.inst.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED;
      if (mic && Arrays.asList(r.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        r.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
      else r.deny();
    }
  };

  /** MainActivity shows the WebView, and the popup over it while one is open. */
  static void attach(FrameLayout f) {
    host = f;
    show(ensure(f.getContext()));
    if (pop != null) show(pop);
  }

  /** The Activity is going: the WebViews leave its layout but live on. */
  static void release(FrameLayout f) {
    if (host == f) host = null;
    f.removeAllViews();
  }

  private static void show(WebView w) {
    detach(w);
    if (host != null) host.addView(w, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private static void detach(WebView w) {
    if (w.getParent() instanceof ViewGroup) ((ViewGroup) w.getParent()).removeView(w);
  }

  static void closePop() {
    WebView p = pop;
    pop = null;
    popVisible = false;
    if (p != null) { detach(p); p.destroy(); }
  }

  static void inHuddle(boolean in) { ui.post(() -> KeepAliveService.setHuddle(in)); }

  static void retry() { ui.post(() -> ensure(App.inst).loadUrl(HOME)); }

  static void toast(String msg) { ui.post(() -> Toast.makeText(App.inst, msg, Toast.LENGTH_SHORT).show()); }

  static void openOutside(Uri u) {
    try {
      App.inst.startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException ignored) {}
  }

  /** Quit: both WebViews are destroyed; the next ensure makes a fresh one. */
  static void shutdown() {
    closePop();
    if (main != null) { detach(main); main.destroy(); main = null; }
  }
}
