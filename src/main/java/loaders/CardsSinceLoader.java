/*
 * Refreshes a feed's comments from the server, then returns a Cursor over them from the comment
 * content provider. loadInBackground calls getPostComments with 0 and the since value. It queries
 * only when the returned Bundle's status is true, so a failed refresh returns null. Each start
 * reloads.
 */
package loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.synera.cards.client.providers.CardProvider;

import app.cards.CardApiClient;

import app.config.ApiConfig;

public class CardsSinceLoader extends AsyncTaskLoader {
    Context context;
    String feedId;
    long  since;
    public CardsSinceLoader(Context context,String feedId,long since) {
        super(context);
        this.context = context;
        this.feedId = feedId;
        this.since = since;
    }

    @Override
    public Object loadInBackground() {
        CardApiClient client = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
        Cursor cursor = null;
        Log.d("mymy loadinbackground",String.valueOf(0)+";"+String.valueOf(since));
        Bundle result = client.getPostComments(String.valueOf(feedId), 0, since);
        if (result.getBoolean("status")) {
            // Selects this feed's rows whose mdelete is 0, newest first. feed_id is matched with
            // like, so % or _ in feedId act as wildcards.
            cursor = context.getContentResolver().query(CardProvider.POST_COMMENT_URI
                    , new String[]{BaseColumns._ID, "created"
                            , "comment", "name"
                            , "image", "uid"}
                    , "feed_id like ? and mdelete = 0"
                    , new String[]{String.valueOf(feedId)}, " created desc");
            // After a successful refresh, since takes the Bundle's min value, and the next load of
            // this instance passes it on.
            since = result.getLong("min");
        }
        Log.d("mymy loadinbackground out",String.valueOf(0)+";"+String.valueOf(since));
        return cursor;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
