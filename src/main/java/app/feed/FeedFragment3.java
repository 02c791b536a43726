/*
 * Shows post feeds, newest first, with each row showing its card's name and a server-fetched icon,
 * and starts a feed update task once the view exists. loadCursor runs two queries on the same
 * joined feeds URI. It returns a narrow cursor and hands a wider one with card columns to
 * drawCallback, closing the cursor that one replaces.
 */
package app.feed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.cards.ImageLoader;
import app.config.ApiConfig;
import app.task.GetFeedTask;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

public class FeedFragment3 extends FeedFragment {
    ImageLoader imageLoader;

    @Override
    protected void startRefresh() {
        super.startRefresh();
        // A toTimestamp of -1 skips the update; otherwise the task asks for this card's feeds from
        // 0 up to toTimestamp.
        if (toTimestamp != -1) {
            Log.d("mymy update task", String.valueOf(toTimestamp));
            Bundle args = new Bundle();
            args.putString("card_id", cardId);
            args.putLong("from", 0);
            args.putLong("to", toTimestamp);
            Log.d("mymy checktask", "update feed task");
            executeTask(args, new GetFeedTask(FeedFragment3.this.context, this.taskListener));
        }
    }

    @Override
    protected void onItemBound(int position, Cursor cursor, View view) {
        // The image loader is fetched on the first bound row and reused for every later one.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance(getActivity());
        }

        ImageView icon = (ImageView) view.findViewById(R.id.item_feed_icon);
        String cardId = cursor.getString(cursor.getColumnIndex("feeds.card_id"));
        // Every "OL" in the card id is removed before it goes into the path, so "OL42" gives
        // baseUrl + "client/getcardimg/42/icon".
        String imageUrl = ApiConfig.baseUrl + "client/getcardimg/" +
                cardId.replace("OL", "") + "/icon";
        TextView name = (TextView) view.findViewById(R.id.item_feed_title);
        name.setVisibility(View.VISIBLE);
        name.setText(cursor.getString(cursor.getColumnIndex("card.name")));

        if (imageUrl != null) {
            imageLoader.loadWithDrawable(imageUrl, icon, ContextCompat.getDrawable(context, R.drawable.app_comment_active), 0, 0);
        }
    }

    @Override
    public Cursor loadCursor() {
        //load for card feeds
        ContentResolver cr = context.getContentResolver();
        Uri uri = CardProvider.FEEDS_JOIN_URI;
        // Rows need a type matching "post" under LIKE and a status other than 'D'; with no
        // wildcard in the argument, the pattern has to match the whole value.
        String selection = "feeds.type like ? and feeds.status <> 'D'";
        String[] args = new String[]{"post"};
        String orderBy = "feeds.created desc";
        // Both queries share URI, selection, arguments and order, so they select the same rows in
        // the same order while the data is unchanged; only the column lists differ.
        Cursor rs = cr.query(uri, new String[]{
                "feeds.feed_id",
                "feeds.detail",
                "feeds.created",
                "feeds.image_url",
                "feeds.type"
        }, selection, args, orderBy);

        Cursor joined = context.getContentResolver().query(
                uri, new String[]{
                        "feeds.detail",
                        "feeds.image_url",
                        "feeds.feed_id",
                        "feeds.liked",
                        "feeds.commented",
                        "feeds.like_count",
                        "feeds.comment_count",
                        "feeds.link",
                        "feeds.mliked",
                        "feeds.status",
                        "feeds.expired",
                        "feeds.card_id",
                        "card.name"
                }, selection, args, orderBy);
        // Swapping in the new cursor before closing the old one keeps drawCallback from ever
        // holding a closed cursor; the first call creates the callback instead.
        if (drawCallback != null) {
            Cursor oldJoined = drawCallback.getCursor();
            drawCallback.setCursor(joined);
            if (oldJoined != null) {
                oldJoined.close();
            }
        } else {
            drawCallback = new FeedItemCallback(joined);
        }
        return rs;
    }

    @Override
    protected void attachAdapter() {
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The refresh starts only after the superclass has finished setting up the view.
        this.startRefresh();
    }


}
