/*
 * Calls confirmUsePoint with the account and secret and reduces the reply to a Boolean, TRUE only
 * when its code is 200. A null reply, a missing code or any exception gives FALSE, so the loader
 * never returns null. Every start repeats the call.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.cards.CardApiClient;

import app.config.ApiConfig;

import org.json.JSONObject;

public class StatusCheckLoader extends AsyncTaskLoader {
    private Context context;
    private String account,secret;

    public StatusCheckLoader(Context context, String account,String secret) {
        super(context);
        this.context = context;
        this.account =account;
        this.secret =secret;
    }

    @Override
    public Object loadInBackground() {

        try {
            CardApiClient client = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
            JSONObject obj = client.confirmUsePoint(this.account,this.secret);
            int code = obj.getInt("code");
            if(code == 200){
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
