package com.dalviren.hrms;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/** Notification action handler — runs without the Activity, in-process.
 *
 *  Reply uses the in-process WebView itself: Web.ensure(ctx).evaluateJavascript()
 *  posts the message through the user's live session. */
public class ActionReceiver extends BroadcastReceiver {
    static final String QUIT = "com.dalviren.hrms.QUIT";

    /**
     * Actions not listed here are ignored, and so is a null intent.
     */
    @Override public void onReceive(Context ctx, Intent in) {
        if (in == null) return;
        String a = in.getAction();
        if (ChatNotifs.ACT_REPLY.equals(a)) reply(ctx, in);
        else if (ChatNotifs.ACT_READ.equals(a)) read(ctx, in);
        else if (Timer.ACT_STOP.equals(a) || Timer.ACT_RESUME.equals(a)) Timer.act(ctx, a);
        else if (ChatNotifs.ACT_DECLINE.equals(a)) Notifs.cancel(ctx, in.getStringExtra("tag"));
        else if (QUIT.equals(a)) {
            // Manual full close: tell BootReceiver not to revive, drop the persistent
            // notification, and tear the service + WebView down.
            ctx.getSharedPreferences("vc", Context.MODE_PRIVATE).edit().putBoolean("quit", true).apply();
            // The quit flag is written before this post, so BootReceiver already sees it even if
            // the teardown has not run yet. WebView teardown must happen on the UI thread.
            Web.ui.post(() -> {
                Web.shutdown();
                KeepAliveService s = KeepAliveService.inst;
                if (s != null) { s.stopForeground(true); s.stopSelf(); }
                NotificationManager nm = ctx.getSystemService(NotificationManager.class);
                if (nm != null) nm.cancel(1);
            });
        }
    }

    /** JSON-quote a value for safe interpolation into injected JavaScript. */
    static String q(String s) { return JSONObject.quote(s == null ? "" : s); }

    private void reply(Context ctx, Intent in) {
        Bundle res = RemoteInput.getResultsFromIntent(in);
        CharSequence text = res == null ? null : res.getCharSequence(ChatNotifs.KEY_TEXT);
        String key = in.getStringExtra("key");
        String cid = in.getStringExtra("cid");
        // A whitespace-only reply or one without a conversation id is dropped. The key may be
        // null.
        if (text == null || text.toString().trim().length() == 0 || cid == null) return;
        final String body = text.toString().trim();

        // fetch() with credentials:'include' sends the user's session cookies. The
        // outcome is reported back through VcAndroid.replyDone so a failed send is
        // surfaced. cid/body are JSON-quoted into the JS (no raw strings).
        final String js = "(function(c,t){try{var f=new FormData();f.append('conversationId',c);"
            + "f.append('text',t);fetch('https://portal.example/chat/messages',"
            + "{method:'POST',body:f,credentials:'include'})"
            + ".then(function(r){if(window.VcAndroid&&VcAndroid.replyDone)VcAndroid.replyDone(c,t,!!r.ok);})"
            + ".catch(function(){if(window.VcAndroid&&VcAndroid.replyDone)VcAndroid.replyDone(c,t,false);});"
            + "}catch(e){}})(" + q(cid) + "," + q(body) + ");";
        // evaluateJavascript must be called on the UI thread. Web.ensure supplies a WebView even
        // when no Activity is open.
        Web.ui.post(() -> {
            Web.ensure(ctx).evaluateJavascript(js, null);
            // Optimistic — Bridge.replyDone() posts the retry notification if it fails.
            ChatNotifs.addMine(ctx, key, body);
        });
    }

    private void read(Context ctx, Intent in) {
        String key = in.getStringExtra("key");
        String cid = in.getStringExtra("cid");
        // The notification is cleared even when cid is missing, so Read always dismisses it.
        ChatNotifs.cancel(ctx, key);
        if (cid == null) return;
        // Mark the whole conversation read in the user's own session.
        Web.ui.post(() -> Web.ensure(ctx).evaluateJavascript(
            "try{fetch('https://portal.example/chat/conversations/'+encodeURIComponent("
                + q(cid) + ")+'/read',{method:'POST',credentials:'include'});}catch(e){}", null));
    }
}
