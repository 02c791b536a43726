package app.cards;

import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts a request body and hands back the reply body under "data" (null when the request fails or
 * the server answers with an error status).
 */
public class PostRequester {
    private final OkHttpClient httpClient;

    public PostRequester() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.MINUTES);
        builder.readTimeout(15, TimeUnit.MINUTES);
        builder.writeTimeout(15, TimeUnit.MINUTES);
        httpClient = builder.build();
    }

    public Bundle postRequest(String url, RequestBody body) {
        Bundle result = new Bundle();
        String data = null;
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                data = response.body().string();
            }
        } catch (Exception e) {
            Log.d("mymy postrequest", url + ";" + e.getMessage());
        }
        result.putString("data", data);
        return result;
    }
}
