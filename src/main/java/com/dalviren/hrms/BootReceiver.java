package com.dalviren.hrms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Restart the background service after a reboot or an app update, so it never has
 *  to wait for the user to reopen the app. Does nothing after a manual quit. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent in) {
        String a = in == null ? null : in.getAction();
        // Any other broadcast, or a null intent, is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(a) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) return;
        // The flag is set by ActionReceiver's QUIT action. While it is true, the service is not
        // restarted here.
        if (ctx.getSharedPreferences("vc", Context.MODE_PRIVATE).getBoolean("quit", false)) return;
        KeepAliveService.start(ctx);
    }
}
