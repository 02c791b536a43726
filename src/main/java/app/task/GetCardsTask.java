/*
 * Runs a full card sync when a network is available and reports the outcome. The static
 * CardSyncAdapterService.syncing flag is set around the sync, so a run that finds it true skips
 * syncing. Any online run still reports status true with "ok".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.services.CardSyncAdapterService;
import com.synera.cards.yaowarat.R;

public class GetCardsTask extends BaseTask<Bundle> {
    Context context2;
    public GetCardsTask(Context context, TaskCallback listener) {

        super(context, listener);
        context2 = context;
    }


    @Override
    protected Bundle doInBackground(Bundle... params) {
        // The input bundle is modified and returned, so the caller's own bundle gains "status",
        // "msg" and "task".
        Bundle resultBundle = params[0];
        boolean connected = AppUtils.getNetworkType(context2) != -1;
        if(connected) {
            if (!CardSyncAdapterService.syncing) {
                CardSyncAdapterService.syncing = true;
                CardApiClient mApi = new CardApiClient(context2, ApiConfig.baseUrlWithoutSlash);
                // syncPendingCardUpdates runs before syncCards, then syncStoreCategories.
                // "lastsync" is saved only after all three return.
                mApi.syncPendingCardUpdates();
                mApi.syncCards();
                mApi.syncStoreCategories();

                AppUtils.savePreferenceLong(context2,
                        "lastsync", System.currentTimeMillis());

                CardSyncAdapterService.syncing = false;

            }
            resultBundle.putBoolean("status",true);
            resultBundle.putString("msg","ok");
        } else {

            resultBundle.putBoolean("status",false);
            resultBundle.putString("msg",AppUtils.getStringById(context2, R.string.MSG_NETWORK_ERROR));
        }

        resultBundle.putString("task","getcards");

        return resultBundle;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
