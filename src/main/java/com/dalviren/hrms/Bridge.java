package com.dalviren.hrms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Narrow JS bridge — the whole surface the page may call.
 *  Every method is deliberately thin and re-validates its inputs: the page is
 *  untrusted input to this bridge.
 *
 *  Instances are created per-WebView (main / popup) so the foreground query knows
 *  which of the two is the visible document. */
final class Bridge {
    /**
     * True for the popup WebView's bridge. isForeground uses it to pick which document counts as
     * visible.
     */
    private final boolean isPop;
    Bridge(boolean isPop) { this.isPop = isPop; }

    /**
     * Null becomes "". Trimming happens before cutting, so clip("  abcdef ", 3) gives "abc".
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Root-relative targets are resolved against the app origin; other URLs are
     *  kept only if Web.isHrms accepts them, anything else drops. */
    private static String safeUrl(String u) {
        if (u == null || u.length() == 0) return "";
        if (u.startsWith("/")) return "https://portal.example" + u;
        if (Web.isHrms(u)) return u;
        return "";
    }

    /** No side effects — returns the app version. */
    @JavascriptInterface public String version() { return App.VERSION; }

    /** Whether push delivery is ready on this device. */
    @JavascriptInterface public boolean pushReady() { return Push.isReady(); }

    /** The timer state reported by the page, handed to Timer. */
    @JavascriptInterface public void timerState(String json) { Timer.update(App.inst, clip(json, 8000)); }

    /** True when the app is resumed AND this document is the visible one:
     *  the popup when it is showing, otherwise the main page. */
    @JavascriptInterface public boolean isForeground() {
        // While the Activity is not resumed, neither document is foreground, whatever the popup
        // state.
        if (!MainActivity.resumed) return false;
        return isPop ? Web.popVisible : !Web.popVisible;
    }

    /** Show a native notification on behalf of the page; the target URL is
     *  restricted by safeUrl. */
    @JavascriptInterface public void notify(String title, String body, String url, String tag, String kind) {
        Notifs.showOnce(App.inst, clip(title, 120), clip(body, 400), safeUrl(url), clip(tag, 120), clip(kind, 10));
    }

    /** Dismiss one native notification by tag. */
    @JavascriptInterface public void cancel(String tag) { Notifs.cancel(App.inst, clip(tag, 120)); }

    /** The page reports whether it is inside a call. */
    @JavascriptInterface public void inHuddle(boolean in) { Web.inHuddle(in); }

    /** Retry loading the app page. */
    @JavascriptInterface public void retry() { Web.retry(); }

    /** Show a short toast with the page's text. */
    @JavascriptInterface public void toast(String msg) { Web.toast(clip(msg, 140)); }

    /** The page reports a chat line as JSON; ChatNotifs decides whether to show it. */
    @JavascriptInterface public void notify2(String json) { ChatNotifs.show(App.inst, clip(json, 4000)); }

    /** Outcome of a reply sent from a chat notification. ok==true → nothing to do.
     *  ok==false → surface a tappable notification carrying the typed text so it can
     *  be sent again. */
    @JavascriptInterface public void replyDone(String cid, String text, boolean ok) {
        if (ok) return;   // success = silent; never a "not sent" notification
        // The typed text is cut to 200 chars and the cid to 40 before use.
        Notifs.show(App.inst, "Your reply was not sent",
            clip(text, 200) + "\nOpen the chat to send it again.",
            "https://portal.example/chat?conversationId=" + clip(cid, 40), "replyfail", "msg");
    }

    /** Whether message notifications are silenced in OS Settings. */
    @JavascriptInterface public boolean messagesSilent() { return Notifs.messagesSilent(App.inst); }

    /** Open the Messages notification-channel settings. */
    @JavascriptInterface public void openMessageSettings() { Notifs.openMessageSettings(App.inst); }

    /** Open the app's notification settings. */
    @JavascriptInterface public void openNotificationSettings() {
        Context a = App.inst;
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On devices without this settings screen the call does nothing.
        try { a.startActivity(i); } catch (Exception ignored) {}
    }

    /** Save a page-generated base64 file: MediaStore Downloads on API29+, the
     *  app-specific Downloads folder below that. */
    @JavascriptInterface public void saveFile(final String name, final String mime, final String base64) {
        final Context a = App.inst;
        try {
            // A null payload gives an empty file. Malformed base64 throws and lands in the catch
            // below.
            byte[] data = Base64.decode(base64 == null ? "" : base64, Base64.DEFAULT);
            String m = (mime == null || mime.length() == 0) ? "application/octet-stream" : mime;
            // Path separators and filesystem-reserved characters become "_", so "a/b:c.csv" is
            // saved as "a_b_c.csv".
            String fn = clip(name, 120).replaceAll("[\\\\/:*?\"<>|]", "_");
            // When nothing usable is left, a timestamped name is made with an extension from the
            // mime type, for example "EXPORT-<millis>.pdf" for application/pdf.
            if (fn.length() == 0) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(m);
                fn = "EXPORT-" + System.currentTimeMillis() + (ext == null ? "" : "." + ext);
            }
            // This stays null on the pre-29 path, and Notifs.saved receives it that way.
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = a.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, fn);
                cv.put(MediaStore.Downloads.MIME_TYPE, m);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // A missing uri or stream is thrown so the user sees the failure toast, not the
                // success one.
                if (uri == null) throw new IllegalStateException("no uri");
                try (OutputStream os = cr.openOutputStream(uri)) {
                    if (os == null) throw new IllegalStateException("no stream");
                    os.write(data);
                }
            } else {
                // This app-specific folder needs no storage permission.
                File dir = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File f = new File(dir, fn);
                try (FileOutputStream os = new FileOutputStream(f)) { os.write(data); }
            }
            Notifs.saved(a, fn, uri, m);
            Web.toast("Saved to Downloads: " + fn);
        } catch (Exception e) {
            // Every failure, including bad input, ends in this one generic message.
            Web.toast("The file could not be saved");
        }
    }

    /** Open an external link outside the app. Scheme-restricted (https/http only)
     *  so a crafted page can't open tel:/intent:/file:. Posted to the UI thread. */
    @JavascriptInterface public void openExternal(String url) {
        if (url == null) return;
        Uri uri = Uri.parse(url);
        String s = uri.getScheme();
        if (!"https".equals(s) && !"http".equals(s)) return;
        // JavascriptInterface methods run off the UI thread, so opening the link is posted to it.
        Web.ui.post(() -> Web.openOutside(uri));
    }
}
