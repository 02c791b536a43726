package common;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.synera.cards.yaowarat.R;

/**
 * Starts the default FirebaseApp from the app's Firebase settings (the string resources that the
 * Google services plugin would generate) and hands out its components.
 */
public class FirebaseHelper {

    private final FirebaseApp app;

    private FirebaseHelper(FirebaseApp app) {
        this.app = app;
    }

    /** Initializes the default app once per process. */
    public static void initialize(Context context) {
        if (!FirebaseApp.getApps(context).isEmpty()) {
            return;
        }
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(context.getString(R.string.google_app_id))
                .setGcmSenderId(context.getString(R.string.gcm_defaultSenderId))
                .setApiKey(context.getString(R.string.google_api_key))
                .setProjectId(context.getString(R.string.project_id))
                .build();
        FirebaseApp.initializeApp(context, options);
    }

    public static FirebaseHelper getInstance() {
        return new FirebaseHelper(FirebaseApp.getInstance());
    }

    /** The default app's component of the given type (e.g. FirebaseCrashlytics). */
    public <T> T getComponent(Class<T> type) {
        return app.get(type);
    }
}
