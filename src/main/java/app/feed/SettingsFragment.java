/*
 * Settings screen built from the prefs resource in onCreate, with onCreatePreferences left empty.
 * When user info is available it shows the referer code and enables a logout confirmation dialog;
 * the about entry always opens AboutActivity.
 */
package app.feed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import app.cards.AppUtils;
import qrcode.QrCodeGenerator;

import com.synera.cards.client.AboutActivity;
import com.synera.cards.yaowarat.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    Context context;
    /**
     * Not read in this class.
     */
    public static final int DEFAULT_VALUE = 0;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        addPreferencesFromResource(R.xml.prefs);
        PreferenceGroup ps = getPreferenceScreen();
        Preference gotoLogout = (Preference) ps.findPreference("logout");
        Preference gotoAbout = (Preference) ps.findPreference("about");
        Preference gotoReferer = (Preference) ps.findPreference("referer");
        String r[] = QrCodeGenerator.getUserInfo(getActivity());
        // The referer summary and logout handler are set only when getUserInfo returns at least
        // one entry.
        if (r != null && r.length > 0) {
            // The first entry is zero-padded to eight digits: 42 becomes 00000042.
            gotoReferer.setSummary(String.format("%08d",Integer.valueOf(r[0])));
            gotoLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Logout runs only from the positive button via LogoutClickListener; the
                    // negative button just dismisses.
                    new AlertDialog.Builder(context)
                            .setMessage(AppUtils.getStringById(context, R.string.confirm_signing_out))
                            .setPositiveButton(AppUtils.getStringById(context, R.string.yes), new LogoutClickListener(SettingsFragment.this))
                    .setNegativeButton(AppUtils.getStringById(context, R.string.no), null)
                            .show();
                    // Returning false leaves the click unmarked as handled, so default preference
                    // handling still runs.
                    return false;
                }
            });
        }

        gotoAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Uses the activity stored in onCreate to start AboutActivity.
                Intent intent = new Intent(context, AboutActivity.class);
                context.startActivity(intent);
                return false;
            }
        });

    }
}
