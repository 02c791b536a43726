/*
 * Loads one page of online cards for a keyword and locale, with includeSubscribed passed on to the
 * server call. When the network type is -1, loadInBackground returns null without calling the
 * server. Otherwise it returns the list from getOnlineCards as it is, and every start reloads.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.synera.cards.client.models.OnlineCard;

import app.cards.AppUtils;
import app.cards.CardApiClient;

import app.config.ApiConfig;

import java.util.List;

public class OnlineCardLoader extends AsyncTaskLoader {
    private Context context;
    private CardApiClient client;
    public int page=0;
    public String keyword;
    private boolean includeSubscribed=false;
    private String locale;

    public OnlineCardLoader(Context context, int page, String keyword, String locale, boolean includeSubscribed) {
        super(context);
        this.context = context;
        this.page = page;
        this.keyword = keyword;
        this.locale = locale;
        client = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
        context.getContentResolver();
        this.includeSubscribed= includeSubscribed;
    }

    @Override
    public Object loadInBackground() {
            if (AppUtils.getNetworkType(context) != -1) {
                // The last argument is fixed to false here, while the unsubscribed-card task
                // passes true.
                List<OnlineCard> cards = client.getOnlineCards(page, keyword, locale, includeSubscribed,false);
                return cards;
            } else {
                return null;
            }
        }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
