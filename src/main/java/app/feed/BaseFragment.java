/*
 * Logs a screen_view analytics event each time a fragment resumes, with the simple name of its
 * runtime class as the screen name. The analytics instance is set in onAttach, so before the first
 * attach the field is null and nothing is logged.
 */
package app.feed;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

// Base fragment that reports screen views to Firebase Analytics.
public class BaseFragment extends Fragment {
    private FirebaseAnalytics fbAnalytics = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        fbAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Track current screen name
        if (fbAnalytics != null) {
            Bundle bundle = new Bundle();
            // getClass() gives the concrete subclass, so each screen reports its own name, e.g.
            // "MapFragment" rather than "BaseFragment".
            bundle.putString("screen_name", getClass().getSimpleName());
            fbAnalytics.logEvent("screen_view", bundle);
        }
    }
}
