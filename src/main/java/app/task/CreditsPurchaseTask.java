/*
 * Creates a credits order for a CreditsPrice in the background, then calls the fragment's
 * launchLinePay or shows an error. onPreExecute shows a spinner held in the static
 * CreditsFragment.progressDialog, and onPostExecute dismisses that same dialog before reading the
 * result. The listener must be a CreditsFragment because both callbacks cast it; PurchaseListener
 * declares no methods.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.config.ApiConfig;
import app.feed.CreditsFragment;
import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.yaowarat.R;

public class CreditsPurchaseTask extends AsyncTask {

    private CardApiClient client;
    private CreditsPrice creditsPrice;
    private Context context;
    private PurchaseListener listener;

    public CreditsPurchaseTask(Context context, CreditsPrice creditsPrice, PurchaseListener listener) {
        this.creditsPrice = creditsPrice;
        this.context = context;
        this.client = new CardApiClient(this.context, ApiConfig.baseUrlWithoutSlash);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The result must be a Bundle with "status", plus "web" and "app" on success or "msg" on
        // failure, as onPostExecute reads them.
        return client.createCreditsOrder(creditsPrice.card_id, creditsPrice.cdid, creditsPrice.cdpid);
    }

    @Override
    protected void onPostExecute(Object o) {
        Bundle result = (Bundle) o;
        CreditsFragment fragment = (CreditsFragment) this.listener;
        ProgressDialog progressDialog = CreditsFragment.progressDialog;
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (result.getBoolean("status")) {
            fragment.launchLinePay(result.getString("web"),
                    result.getString("app"));


        } else {

            AppUtils.showErrorDialog(result.getString("msg"),
                    fragment.getContext());
        }
    }

    @Override
    protected void onPreExecute() {

        Fragment fragment = (CreditsFragment) listener;
        try {
            CreditsFragment.progressDialog = new ProgressDialog(fragment.getActivity());

            CreditsFragment.progressDialog.setMessage(fragment.getString(R.string.buy_progress));
            CreditsFragment.progressDialog.setIndeterminate(true);
            CreditsFragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // A non-cancelable spinner keeps the user from dismissing it while the order is
            // created.
            CreditsFragment.progressDialog.setCancelable(false);
            CreditsFragment.progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            CreditsFragment.progressDialog = null;
        }
        super.onPreExecute();
    }


    public interface PurchaseListener {
    }

}
