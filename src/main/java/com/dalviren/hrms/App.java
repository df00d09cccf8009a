package com.dalviren.hrms;

import android.app.Application;

/** App-wide singleton: sets up notification channels and push. */
public class App extends Application {
    static final String VERSION = "2.4.1";
    static App inst;

    @Override public void onCreate() {
        super.onCreate();
        // Assigned first: Bridge methods use App.inst as their Context.
        inst = this;
        Notifs.channels(this);
        Push.init(this);
    }
}
