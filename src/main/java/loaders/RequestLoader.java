package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.cards.CardApiClient;

import app.config.ApiConfig;

import android.os.Bundle;

public class RequestLoader extends AsyncTaskLoader {
    private Context context;
    private String userName;
    private String password;
    private String from;
    private String to;
    private Object result;
    private boolean sent;

    public RequestLoader(Context context, String userName, String password, String from, String to) {
        super(context);
        this.context = context;
        this.userName = userName;
        this.password = password;
        this.from = from;
        this.to = to;
    }

    @Override
    public Object loadInBackground() {
        CardApiClient client = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
        // The raw response is delivered without checking its code, so the caller has to inspect
        // it.
        Bundle obj = client.usePointProduct(this.userName
                ,this.password
                ,this.from
                ,this.to);
        return obj;
    }

    @Override
    public void deliverResult(Object data) {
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
