// Stand-in for Firebase's FirebaseApp (FCM needs Google Play services and Google's servers,
// which do not run here): only the members that Push calls.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
  private static final List<FirebaseApp> APPS = new ArrayList<>();

  private final Context context;
  private final FirebaseOptions options;

  private FirebaseApp(Context context, FirebaseOptions options) {
    this.context = context;
    this.options = options;
  }

  public static synchronized List<FirebaseApp> getApps(Context context) {
    return new ArrayList<>(APPS);
  }

  public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
    if (!APPS.isEmpty()) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
    FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
    APPS.add(app);
    return app;
  }

  public Context getApplicationContext() { return context; }
}
