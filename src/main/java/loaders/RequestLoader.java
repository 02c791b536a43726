/*
 * Calls usePointProduct with productId, cardId, thaiId and creditCardId and returns the resulting
 * Bundle. deliverResult keeps each delivered value so a later start can redeliver it, and the sent
 * flag keeps forceLoad from running twice on one instance.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.cards.CardApiClient;

import app.config.ApiConfig;

import android.os.Bundle;

public class RequestLoader extends AsyncTaskLoader {
    private Context context;
    private String productId;
    private String cardId;
    private String thaiId;
    private String creditCardId;
    private Object result;
    /**
     * Set before the first forceLoad, so a load that delivers null is neither redelivered nor sent
     * again.
     */
    private boolean sent;

    public RequestLoader(Context context, String productId, String cardId, String thaiId, String creditCardId) {
        super(context);
        this.context = context;
        this.productId = productId;
        this.cardId = cardId;
        this.thaiId = thaiId;
        this.creditCardId = creditCardId;
    }

    @Override
    public Object loadInBackground() {
        CardApiClient client = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
        Bundle obj = client.usePointProduct(this.productId
                ,this.cardId
                ,this.thaiId
                ,this.creditCardId);
        return obj;
    }

    @Override
    public void deliverResult(Object data) {
        // Saved even when data is null, but onStartLoading redelivers only a non-null value.
        result = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // A kept result is delivered again, and a request already sent is not sent again.
        if (result != null) {
            deliverResult(result);
        } else if (!sent) {
            sent = true;
            forceLoad();
        }
    }
}
