package session;

import android.content.Context;

import com.facebook.AccessToken;

/**
 * Keeps the signed-in Facebook session current: refresh() renews the stored Facebook access
 * token when there is one.
 */
public class SessionManager {

    private static SessionManager instance;

    public static synchronized SessionManager get(Context context) {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void refresh() {
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.refreshCurrentAccessTokenAsync();
        }
    }
}
