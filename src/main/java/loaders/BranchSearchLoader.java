/*
 * Searches branches through the mapsearch endpoint and returns them as a list of Branch objects.
 * The constructor fixes offset, keyword and tag. loadInBackground builds the URL with the device
 * language code, sends a blocking OkHttp GET, and reads each element of the reply's data array.
 * JSON and IO failures are printed and swallowed, so the caller gets a list that may be empty or
 * partial.
 */
package loaders;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.synera.cards.client.models.Branch;

import app.cards.AppUtils;
import app.cards.CardApiClient;

import app.config.ApiConfig;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchSearchLoader extends AsyncTaskLoader {
    private Context context;
    private CardApiClient client;
    /**
     * Passed through as the offset query parameter, alongside a fixed limit of 10 per request.
     */
    public int offset=0;
    public String tag;
    public String keyword;

    public BranchSearchLoader(Context context, int offset, String keyword, String tag) {
        super(context);
        this.context = context;
        this.offset = offset;
        this.tag = tag;
        this.keyword = keyword;
        client = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
        context.getContentResolver();
    }

    @Override
    public Object loadInBackground() {
        String language = AppUtils.getLanguageCode(context);
        // keyword is percent-encoded before it is put in the URL.
        String url = ApiConfig.baseUrl + String.format("mapsearch/json/search?locale=%s&tag=%s&span=360&limit=10&keyword=%s&key=YOUR_API_KEY&offset=%d", language, tag,Uri.encode(keyword),offset);
        // A null or empty keyword rebuilds the URL without the keyword parameter, so the search
        // filters by tag only.
        if(keyword == null || keyword.isEmpty()){
            url = ApiConfig.baseUrl + String.format("mapsearch/json/search?locale=%s&tag=%s&span=360&limit=10&key=YOUR_API_KEY&offset=%d", language, tag, offset);
        }
        Log.d("mymy getBranch",url);
        ArrayList<Branch> branches = new ArrayList<>();
        try {
            OkHttpClient httpClient = new OkHttpClient();
            Request.Builder builder= new Request.Builder();
            Request httpRequest = builder.url(url).build();
            Response httpResponse = null;
            // A failed call only prints the error and leaves httpResponse null, which skips
            // parsing and returns an empty list.
            try {
                httpResponse = httpClient.newCall(httpRequest).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(httpResponse!=null  && httpResponse.body()!=null ){
                String response= httpResponse.body().string();
                JSONObject obj = new JSONObject(response);
                // A reply without a data array gives an empty list. An element missing any field
                // stops the loop, but branches added before it are kept.
                JSONArray mArray = obj.getJSONArray("data");
                int size = mArray.length();

                for (int i = 0; i < size; i++) {
                    Branch branch = new Branch();
                    JSONObject dataObj = mArray.getJSONObject(i);
                    branch.address = dataObj.getString("address");
                    branch.id = dataObj.getString("id");
                    branch.name = dataObj.getString("name");
                    branch.lat = dataObj.getDouble("lat");
                    branch.lon = dataObj.getDouble("lon");
                    branch.tel = dataObj.getString("tel");
                    branches.add(branch);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return branches;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so each start sends the search again.
        forceLoad();
    }
}
