/*
 * Fetches a page of online cards in the background and passes only the ones not yet subscribed to
 * a card list fragment. doInBackground returns null when the network type is -1. Otherwise it
 * returns a filtered list, which is empty if the server gave none. onPostExecute hands a non-empty
 * list to setCards along with the keyword and page.
 */
package loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.synera.cards.client.fragments.CardlistFragment;
import com.synera.cards.client.models.OnlineCard;

import app.cards.AppUtils;
import app.cards.CardApiClient;

import app.config.ApiConfig;

import java.util.ArrayList;
import java.util.List;

public class UnsubscribedCardTask extends AsyncTask {
    private Context context;
    private CardApiClient client;
    public String keyword;
    private Callback listener;
    private int page;
    public UnsubscribedCardTask(Context context, String keyword, Callback callback, int page) {
        this.context = context;
        this.keyword = keyword;
        client = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
        context.getContentResolver();
        this.listener = callback;
        this.page = page;
    }
    @Override
    protected Object doInBackground(Object[] objects) {
            if (AppUtils.getNetworkType(context) != -1) {
                // The isSubscribed check below drops any card the reply marks as subscribed,
                // whatever flags are passed here.
                List<OnlineCard> cards = client.getOnlineCards(page, keyword, "", false, true);
                List<OnlineCard> result = new ArrayList<>();

                if (cards != null) {
                    for (OnlineCard card : cards) {
                        if(!card.isSubscribed){
                            result.add(card);
                        }
                    }
                }
                return result;
            } else {
                return null;
            }
    }

    @Override
    protected void onPostExecute(Object o) {
        List cards = (List) o;
        // Null and empty results both skip the callback, so the fragment hears nothing about an
        // empty page.
        if(cards!=null && !cards.isEmpty()){
            // The listener must be a CardlistFragment, since setCards is reached by casting it;
            // Callback declares no methods.
            if (listener != null) {
                ((CardlistFragment) listener).setCards(keyword,cards,page);
            }
        }
    }

    public interface Callback{
    }
}
