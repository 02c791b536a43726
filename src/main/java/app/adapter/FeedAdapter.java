package app.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.ImageLoader;

/**
 * Rows of a feed-like cursor whose columns are, in order: id, text, time (seconds), image path and,
 * optionally, type. The type picks the row layout (setItemTypes / setItemLayouts, parallel arrays);
 * the text, time, image and icon go to item_feed_detail, item_feed_date, item_feed_image and
 * item_feed_icon, then the ItemCallback binds the rest. Binding the last row (the first, when
 * reversed) asks the callback for more, once until the next cursor arrives.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedViewHolder> {

    /**
     * Hooks of the fragments that host the adapter; each overrides the ones it needs.
     */
    public interface ItemCallback {
        default View drawItem(int position, String type, View view) {
            return view;
        }

        default View onBindItemView(int position, String type, View view) {
            return drawItem(position, type, view);
        }

        default void onRefresh2() {
        }

        default void onLoadMore() {
            onRefresh2();
        }

        default View getHeaderView(int position, String type, View view) {
            return view;
        }

        default void onListEmpty() {
        }
    }

    static class FeedViewHolder extends RecyclerView.ViewHolder {
        FeedViewHolder(View view) {
            super(view);
        }
    }

    private final Activity activity;
    private Cursor cursor;
    private String[] types = new String[0];
    private Integer[] layouts = new Integer[]{R.layout.item_feeds};
    private Boolean[] enabledTypes = new Boolean[0];
    private String imageUrlFormat = "%s?token=%s&uuid=%s";
    private String iconUrl;
    private int iconRes;
    private boolean autoRefresh = false;
    private boolean loadingMore = false;
    private boolean reversed = false;
    private TextView emptyView;
    private ItemCallback itemCallback;

    public FeedAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void setImageUrlFormat(String format) {
        imageUrlFormat = format;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public void setEmptyView(TextView emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void setItemCallback(ItemCallback callback) {
        itemCallback = callback;
    }

    public void setItemLayouts(Integer[] layoutIds) {
        layouts = layoutIds;
    }

    public void setLayoutIds(Integer[] layoutIds) {
        setItemLayouts(layoutIds);
    }

    public void setItemTypes(String[] itemTypes) {
        types = itemTypes;
    }

    public void setTypes(String[] itemTypes) {
        setItemTypes(itemTypes);
    }

    public void setEnabledTypes(Boolean[] enabled) {
        enabledTypes = enabled;
    }

    /**
     * Whether rows of this position's type are enabled in setEnabledTypes (enabled when not given).
     */
    public boolean isEnabled(int position) {
        int index = typeIndex(getItemType(position));
        return index >= enabledTypes.length || enabledTypes[index];
    }

    public void setFallbackIcon(String url, int res) {
        iconUrl = url;
        iconRes = res;
    }

    public void setCardInfo(String url, int res) {
        setFallbackIcon(url, res);
    }

    public void setIcon(String url, int res) {
        setFallbackIcon(url, res);
    }

    /**
     * The new cursor replaces the old one, which is left open (its owner closes it).
     */
    public void setCursor(Cursor newCursor) {
        cursor = newCursor;
        loadingMore = false;
        updateEmptyView();
        notifyDataSetChanged();
    }

    public void changeCursor(Cursor newCursor) {
        setCursor(newCursor);
    }

    public void updateCursor(Cursor newCursor) {
        setCursor(newCursor);
    }

    public void replaceCursor(Cursor newCursor) {
        setCursor(newCursor);
    }

    /**
     * The row's id (column 0), or null.
     */
    public Object getItem(int position) {
        if (moveTo(position)) {
            return cursor.getString(0);
        }
        return null;
    }

    /**
     * The row's type (column 4); a cursor without it gives the first type, or "".
     */
    public String getItemType(int position) {
        if (moveTo(position) && cursor.getColumnCount() > 4) {
            String type = cursor.getString(4);
            return type != null ? type : "";
        }
        return types.length > 0 ? types[0] : "";
    }

    /**
     * The full URL of the row's image (column 3), or null when the row has none.
     */
    public String getImageUrl(int position) {
        if (moveTo(position) && cursor.getColumnCount() > 3) {
            String image = cursor.getString(3);
            if (image != null && !image.isEmpty()) {
                return String.format(imageUrlFormat, image,
                        CardApiClient.getAccountToken(activity), CardApiClient.getDeviceUuid(activity));
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        int index = typeIndex(getItemType(position));
        return index < layouts.length ? index : 0;
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType], parent, false);
        return new FeedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position) {
        if (!moveTo(position)) {
            return;
        }
        View view = holder.itemView;
        TextView detailView = view.findViewById(R.id.item_feed_detail);
        if (detailView != null) {
            detailView.setText(cursor.getString(1));
        }
        TextView dateView = view.findViewById(R.id.item_feed_date);
        if (dateView != null && cursor.getColumnCount() > 2) {
            dateView.setText(AppUtils.getRelativeTimeString(cursor.getInt(2), activity.getResources().getConfiguration().locale));
        }
        ImageView imageView = view.findViewById(R.id.item_feed_image);
        if (imageView != null) {
            String url = getImageUrl(position);
            if (url != null) {
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance(activity).loadWithDrawable(url, imageView,
                        ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_cover_waiting, null), 0, 0);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
        ImageView iconView = view.findViewById(R.id.item_feed_icon);
        if (iconView != null && iconRes != 0) {
            if (iconUrl != null) {
                ImageLoader.getInstance(activity).loadWithDrawable(iconUrl, iconView,
                        ResourcesCompat.getDrawable(activity.getResources(), iconRes, null), 0, 0);
            } else {
                iconView.setImageResource(iconRes);
            }
        }
        String type = getItemType(position);
        if (itemCallback != null) {
            itemCallback.onBindItemView(position, type, view);
            int end = reversed ? 0 : getItemCount() - 1;
            if (position == end && !loadingMore) {
                loadingMore = true;
                itemCallback.onLoadMore();
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // An empty list asks for its first rows at once.
        if (autoRefresh && getItemCount() == 0 && itemCallback != null && !loadingMore) {
            loadingMore = true;
            itemCallback.onLoadMore();
        }
    }

    private int typeIndex(String type) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].contentEquals(type)) {
                return i;
            }
        }
        return 0;
    }

    private boolean moveTo(int position) {
        return cursor != null && !cursor.isClosed() && cursor.moveToPosition(position);
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
        if (getItemCount() == 0 && itemCallback != null && cursor != null) {
            itemCallback.onListEmpty();
        }
    }
}
