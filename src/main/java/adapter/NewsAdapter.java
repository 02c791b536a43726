package adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.cards.ImageLoader;
import app.config.ApiConfig;

/**
 * The stored news, newest first: card name, date and picture of each item.
 */
public class NewsAdapter extends CursorAdapter {

    public NewsAdapter(Context context) {
        super(context, context.getContentResolver().query(CardProvider.NEWS_URI,
                new String[]{"rowid AS _id", "card_id", "card_name", "created", "img_path", "link", "news_id", "size", "type"},
                null, null, "created desc"), false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.news_title)).setText(cursor.getString(cursor.getColumnIndex("card_name")));
        ((TextView) view.findViewById(R.id.news_date)).setText(AppUtils.getRelativeTimeString(
                cursor.getInt(cursor.getColumnIndex("created")), context.getResources().getConfiguration().locale));
        ImageView imageView = view.findViewById(R.id.news_image);
        String path = cursor.getString(cursor.getColumnIndex("img_path"));
        if (path != null && !path.isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance(context).loadWithDrawable(ApiConfig.baseUrl + path, imageView,
                    ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_cover_waiting, null), 0, 0);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
