/*
 * Fetches a card's point balance and history and turns the JSON reply into a BalanceResult.
 * loadInBackground calls getPoint with the card id and filter, then reads now, an optional
 * expiring count and the history array into BalanceEntry objects. success is set true only after
 * every history item has parsed. Any failure leaves success false instead of throwing, and the
 * finished result is kept so onStartLoading can redeliver it.
 */
package loaders;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import app.cards.CardApiClient;

import balance.BalanceEntry;
import balance.BalanceResult;

import app.config.ApiConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceHistoryLoader extends AsyncTaskLoader {
    private Context context;
    private BalanceResult result;
    private String cardId;
    private String filter;

    public BalanceHistoryLoader(Context context, String cardId,String filter) {
        super(context);
        this.context = context;
        this.cardId = cardId;
        this.filter = filter;
    }

    @Override
    public Object loadInBackground() {
        // Built locally and stored on the instance only once complete, so onStartLoading redelivers finished data.
        BalanceResult result = new BalanceResult();
        try {
            CardApiClient client = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
            JSONObject obj = client.getPoint(this.cardId,this.filter);
            // A null reply or a code other than 200 goes to the else branch; a reply with no code
            // key throws and ends in the catch below.
            if(obj!=null && obj.getInt("code") == 200){
                JSONObject dataObj = obj.getJSONObject("data");
                int now = dataObj.getInt("now");
                JSONArray mArray = dataObj.getJSONArray("history");
                int expiring = 0;
                // With no expiring key the value stays 0, and the inner catch keeps a bad value
                // from failing the whole load.
                if(dataObj.has("expiring")){
                    try {
                        expiring  = dataObj.getInt("expiring");
                    }catch (JSONException e){
                        // not a number: keep 0
                    }
                }
                int size = mArray.length();
                ArrayList<BalanceEntry>  entries = new ArrayList<>(size);
                result.now =now;
                result.expiring =expiring;
                Log.d("mymy loadInbackground","size:"+String.valueOf(size));
                // Every history item needs amount, at, name, balance and transaction_id. One
                // missing key fails the whole load, and the partial list is never stored.
                for (int i = 0; i < size; i++) {
                    BalanceEntry entry = new BalanceEntry();
                    JSONObject historyObj = mArray.getJSONObject(i);
                    entry.amount = historyObj.getString("amount");
                    entry.at = historyObj.getInt("at");
                    entry.name = historyObj.getString("name");
                    String balance = historyObj.getString("balance");
                    entry.transactionId= historyObj.getString("transaction_id");
                    entries.add(entry);
                }
                Log.d("mymy loadInbackground datas","size:"+String.valueOf(entries.size()));
                result.entries = entries;
                result.success = true;
            }
            else {
                result.success = false;
            }
        } catch (Exception e) {
            result.success = false;
            e.printStackTrace();
        }
        // A failed result is stored too, so later starts redeliver the failure rather than retry.
        this.result = result;
        return result;
    }

    @Override
    protected void onStartLoading() {
        // Once a load has finished, later starts deliver the stored result instead of reloading.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }
}
