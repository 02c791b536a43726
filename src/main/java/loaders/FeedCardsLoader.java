/*
 * Posts a comment with its image to a feed, then returns a Cursor over that feed's comments.
 * loadInBackground calls postFeedComment, and only on a true status refetches the comments and
 * queries CardProvider. A failure at either step returns null. The loaded flag is set before any
 * network call, so each instance posts at most once.
 */
package loaders;

import android.content.Context;
import android.os.Bundle;
import android.provider.BaseColumns;

import androidx.loader.content.AsyncTaskLoader;

import com.synera.cards.client.providers.CardProvider;

import app.cards.CardApiClient;

import app.config.ApiConfig;

public class FeedCardsLoader extends AsyncTaskLoader {
    // Set after the first load so later loads of this instance return null
    boolean loaded = false;
    Context context;
    String feedId;
    String comment, image;

    public FeedCardsLoader(Context context, String feedId, String comment, String image) {
        super(context);
        this.context = context;
        this.feedId = feedId;
        this.comment = comment;
        this.image = image;
    }

    @Override
    public Object loadInBackground() {
        if (!loaded) {
            loaded = true;
            CardApiClient client = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
            Bundle result = client.postFeedComment(feedId, comment, image);
            if (result.getBoolean("status")) {
                // Both numeric arguments are 0 here, unlike the since-based loader, which passes
                // its stored since.
                result = client.getPostComments(String.valueOf(feedId), 0l, 0l);
                if (result.getBoolean("status")) {
                    // This selection does not test mdelete, so rows with any mdelete value are
                    // returned.
                    return context.getContentResolver().query(CardProvider.POST_COMMENT_URI
                            , new String[]{BaseColumns._ID, "created"
                                    , "comment", "name"
                                    , "image", "uid"}
                            , "feed_id like ?"
                            , new String[]{String.valueOf(feedId)}, "created desc");
                }
            }
            return null;
        }
        return null;
    }

    @Override
    protected void onStartLoading() {
        // Only the first start loads. A later start leaves a running post to deliver its result.
        if (!loaded) {
            forceLoad();
        }
    }
}
