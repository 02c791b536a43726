/*
 * Fetches rewards for one id through getRewards and returns that call's result unchanged. The
 * client is built once per loader, and every start reloads.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.cards.CardApiClient;

import app.config.ApiConfig;

public class LookupLoader extends AsyncTaskLoader {
    private CardApiClient client;
    public String id;
    public LookupLoader(Context context,String id) {
        super(context);
        client = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
        this.id = id;
    }

    @Override
    public Object loadInBackground() {
        return client.getRewards(id);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
