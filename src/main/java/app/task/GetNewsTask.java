/*
 * Fetches news through a CardApiClient created in onPreExecute and labels the bundle "news"; the
 * input bundles are not read.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.cards.CardApiClient;
import app.config.ApiConfig;

public class GetNewsTask extends BaseTask {

    public GetNewsTask(Context context, TaskCallback listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle[] params) {

        Bundle resultBundle = this.api.fetchNews();
        resultBundle.putString("task", "news");
        return resultBundle;
    }

    @Override
    protected void onPreExecute() {
        this.api = new CardApiClient(this.context, ApiConfig.baseUrlWithoutSlash);
        super.onPreExecute();
    }
}
