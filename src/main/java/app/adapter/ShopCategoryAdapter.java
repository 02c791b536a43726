/*
 * Shows shop categories in a RecyclerView from a list that setCategories replaces as a whole. Each
 * row holds the category name, a plural item count, a thumbnail and a tinted arrow. The thumbnail
 * URL carries the account token and a stored device id read when the holder is created. A click on
 * a row opens the shop search for that category through the owner held by the listener, which must
 * be a ShopCategoryClickListener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.CardApiClient;
import app.cards.ImageLoader;
import app.config.ApiConfig;
import app.feed.ShopCategoryClickListener;
import app.feed.ShopSearchResultFragment;

import com.synera.cards.client.models.ShopCategory;
import com.synera.cards.yaowarat.R;

import java.util.List;

public class ShopCategoryAdapter extends RecyclerView.Adapter {
    public interface OnCategoryClickListener{

    }

    private List<ShopCategory> categories;
    private OnCategoryClickListener listener;

    private LayoutInflater inflater;

    public ShopCategoryAdapter(Context context, OnCategoryClickListener listener) {
        this.listener = listener;
        ImageLoader imageLoader = ImageLoader.getInstance(context);
        this.inflater = LayoutInflater.from(context);
    }

    public void setCategories(List<ShopCategory> categories) {
        // The list is kept by reference and every row is redrawn. A null list counts as zero rows.
        this.categories = categories;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if(categories == null)
            return 0;
        return categories.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ShopCategoryViewHolder cardHolder = (ShopCategoryViewHolder) holder;
        cardHolder.bind(categories.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ShopCategoryViewHolder(inflater.inflate(R.layout.item_shop_category,parent, false),listener);
    }

    class ShopCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView titleView;
        public TextView summaryView;
        public ImageView imageView;
        public ImageView arrowView;
        public OnCategoryClickListener listener;
        public ShopCategory category;
        private ImageLoader imageLoader;
        private String token;
        private String uuid;

        /**
         * Each holder creates its own ImageLoader and reads the token and the "muuid" preference
         * once, so rows bound later reuse these values.
         */
        public ShopCategoryViewHolder(View itemView,OnCategoryClickListener listener) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            summaryView = (TextView) itemView.findViewById(R.id.summary);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            arrowView = (ImageView) itemView.findViewById(R.id.right_icon);
            // Clicks on the inner item_parent view and on the whole row go to the same handler.
            itemView.findViewById(R.id.item_parent).setOnClickListener(this);
            this.listener = listener;
            imageLoader = new ImageLoader(titleView.getContext());
            itemView.setOnClickListener(this);
            token = CardApiClient.getAccountToken(titleView.getContext());
            uuid = PreferenceManager.getDefaultSharedPreferences(titleView.getContext()).getString("muuid", null);
            // mutate() gives this arrow its own drawable state, so the tint does not affect other
            // users of the same resource.
            Drawable arrowDrawable = ResourcesCompat.getDrawable(imageView.getResources(),R.drawable.ic_right_arrow,null).mutate();
            DrawableCompat.setTint(arrowDrawable,imageView.getResources().getColor(R.color.accent));
            DrawableCompat.setTint(arrowDrawable,imageView.getResources().getColor(R.color.accent));
            arrowView.setImageDrawable(arrowDrawable);
        }

        public void bind(ShopCategory category){
            this.category = category;
            titleView.setText(category.name);

            int count = 0;
            // A product_count that is null or not a number leaves count at 0, so the summary uses
            // the plural form for zero. For example, "12" picks the form for 12 with 12 filled in.
            try {
                count = Integer.valueOf(category.product_count);
            }catch(Exception e){
                // keep count at 0 when the value is not a number
            }

            summaryView.setText(summaryView.getResources().
                    getQuantityString(R.plurals.numberOfitems,count,count));
            // The token and uuid are appended as query parameters even when they are null.
            String imageUrl = ApiConfig.baseUrl + category.thumbnail + "?token=" + token + "&uuid=" + uuid;
            imageLoader.loadWithMode(imageUrl,imageView, ResourcesCompat.getDrawable(summaryView.getResources(),R.drawable.card_thumbnail_loading,null),0,0,0);
        }

        @Override
        public void onClick(View view) {
            // The cast requires the listener given to the adapter to be a
            // ShopCategoryClickListener; the category is the one last bound to this holder.
            ShopCategoryClickListener clickListener = (ShopCategoryClickListener) listener;
            ShopSearchResultFragment.openShopSearch(clickListener.owner,category);
        }
    }
}
