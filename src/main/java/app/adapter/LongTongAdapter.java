/*
 * Shows a row of product images for a list of orders, with one item marked as selected.
 * onBindViewHolder loads each image from a density-dependent URL and tags each view with its
 * position. The holder's click listener reads that tag, moves the selected state from selectedView
 * to the tapped view and reports the order to the ProductSelectListener. selectedPosition and
 * selectedView are shared between binding and clicks, so that as views are recycled only one bound
 * view stays selected.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.models.Order;
import com.synera.cards.yaowarat.R;

import java.util.List;

import app.cards.ImageLoaders;
import app.config.ApiConfig;

public class LongTongAdapter extends RecyclerView.Adapter
{
    List<Order> orders;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Starts from the value given to the constructor; each click overwrites it.
     */
    private int selectedPosition = 0;
    /**
     * The bound view currently drawn as selected, or null once that view has been rebound to
     * another position.
     */
    View selectedView = null;
    private ProductSelectListener listener;
    public LongTongAdapter(Context context,
                           List<Order> orders,
                           int selectedPosition,
                           ProductSelectListener listener)
    {
        this.orders = orders;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The orders list must not be null, since its size is read directly.
        return orders.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            ProductViewHolder productViewHolder = (ProductViewHolder)holder;

            Order order = orders.get(position);

            // Replace the last path segment with the image scale for this screen density
            String url = ApiConfig.baseUrl + order.image;
            // If the joined URL ends in "/img/p1/orig" and imageScale is 3, the URL becomes
            // ".../img/p1/3".
            url = url.substring(0,url.lastIndexOf('/'))+"/"+productViewHolder.imageScale;

            ImageLoaders.getImageRequestManager(productViewHolder.context).load(url)
                    .placeholder(R.drawable.post_load_icon)
                    .into(productViewHolder.imageView);
            ((ProductViewHolder) holder).itemView.setTag(position);
            if(position==selectedPosition) {
                productViewHolder.itemView.setSelected(true);
                selectedView = productViewHolder.itemView;
            }
            else {
                // A view that was selected and is now recycled for another position is forgotten,
                // so a later click does not deselect the wrong row.
                if (productViewHolder.itemView == selectedView)
                    selectedView = null;
                productViewHolder.itemView.setSelected(false);
            }

    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {

            View view = inflater.inflate(R.layout.item_longtong, parent, false);

            return new ProductViewHolder(context,view);


    }


    class ProductViewHolder extends RecyclerView.ViewHolder
    {
        ImageView imageView;

        View itemView;
        Context context;
        /**
         * Used as the last URL segment; densities up to 2 keep this default.
         */
        int imageScale = 2;
        public ProductViewHolder(Context context, View itemView)
        {
            super(itemView);
            this.itemView = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.image_product);

            float metricScale = context.getResources().getDisplayMetrics().density;
            // Higher densities round up, so 2.625 gives 3 and 3.5 gives 4.
            if(metricScale>2) {
                imageScale = (int) Math.ceil(metricScale);
            }

            this.context = context;
            this.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The tag is the position last bound to this view.
                    selectedPosition = (int)v.getTag();
                    // Clears the previously selected view before marking the tapped one.
                    if(selectedView!=null)
                        selectedView.setSelected(false);
                    selectedView = v;
                    v.setSelected(true);
                    if(listener!=null) {
                        // Reports the order at the tapped position along with that position.
                        listener.onProductSelected(orders.get(selectedPosition),selectedPosition);
                    }
                }
            });
        }

    }
    public interface ProductSelectListener
    {
        public void onProductSelected(Order order,int position);
    }
}
