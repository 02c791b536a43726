// Stand-in for the Omise Android SDK (co.omise:omise-android): its payment form. This stand-in
// reaches no payment service, so it answers unpaid: it ends at once with RESULT_CANCELED and no
// token.
package co.omise.android.ui;

import android.app.Activity;
import android.os.Bundle;

public class PaymentCreatorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
