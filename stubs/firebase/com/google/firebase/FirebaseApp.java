// Stand-in for Firebase's FirebaseApp, part of the Firebase Cloud Messaging stand-in (see README):
// the app's Firebase set-up, made from the google_app_id string resource as Firebase does at start.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** The app's one Firebase app when google_app_id is set, else none. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        Context application = context.getApplicationContext();
        if (defaultApp == null || defaultApp.context != application) {
            int id = application.getResources().getIdentifier(
                    "google_app_id", "string", application.getPackageName());
            if (id == 0 || application.getString(id).isEmpty()) return Collections.emptyList();
            defaultApp = new FirebaseApp(application);
        }
        return Collections.singletonList(defaultApp);
    }

    public static synchronized FirebaseApp getInstance() {
        // Firebase sets up the default app at start; here only getApps makes it, so getInstance
        // throws until getApps has run.
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not set up");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
