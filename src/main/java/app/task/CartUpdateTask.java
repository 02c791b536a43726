/*
 * Places an order in the background through a CardApiClient created in the constructor. It hands
 * the CartUpdateResponse to the listener in onPostExecute, which runs on the UI thread. The
 * constructor stores the order fields and doInBackground sends them.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.models.CartUpdateResponse;

public class CartUpdateTask extends AsyncTask implements DialogInterface.OnDismissListener {

    String cardId;
    String shopId;
    String couponId;
    String userId;
    String sessionId;
    CartUpdateListener listener;
    CardApiClient client;
    String note;

    /**
     * The argument order differs from placeOrder, which receives cardId, userId, sessionId,
     * couponId, shopId, note.
     */
    public CartUpdateTask(String cardId, String userId, String couponId, String shopId, String sessionId, String note, Context context, CartUpdateListener listener) {
        this.listener = listener;

        this.client = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
        this.cardId = cardId;
        this.userId = userId;
        this.couponId = couponId;
        this.shopId = shopId;
        this.sessionId = sessionId;
        this.note = note;
    }


    @Override
    protected Object doInBackground(Object[] objects) {
        return client.placeOrder(cardId, userId, sessionId, couponId, shopId, this.note);
    }

    @Override
    protected void onPostExecute(Object o) {
        // The cast assumes placeOrder returned a CartUpdateResponse. A null result reaches the
        // listener as null.
        CartUpdateResponse response = (CartUpdateResponse) o;
        if(listener!=null) {
            listener.onPlaceorderFinish(response);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }


    public static interface CartUpdateListener {
        public void onPlaceorderFinish(CartUpdateResponse response);
    }

}
