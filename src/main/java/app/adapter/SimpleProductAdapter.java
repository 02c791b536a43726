/*
 * Shows a paged list of products in a compact row with image, name, current price and
 * struck-through pre-discount price. PagedListAdapter diffs pages with Order.DIFF_CALLBACK and
 * passes each item to onBindViewHolder, which skips positions whose item is still null. The row
 * layout can be swapped with setLayoutRes before holders are created, and each holder reads the
 * session token and device uuid once to build its image url. Holder construction also sets the
 * adapter's imageScale from screen density, which bind uses for the image path.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.ImageLoaders;
import app.config.ApiConfig;
import app.listener.CardActionListener;

import com.synera.cards.client.models.Order;
import com.synera.cards.yaowarat.R;

public class SimpleProductAdapter extends PagedListAdapter<Order, SimpleProductAdapter.CardViewHolder> {

    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        CardActionListener listener;
        AppCompatTextView nameView;
        TextView priceView;
        TextView discountView;
        String token;
        String uuid;
        /**
         * Filled with the image path, token and uuid in that order.
         */
        String urlFormat = ApiConfig.baseUrl + "%s?token=%s&uuid=%s";
        private Order product;

        public CardViewHolder(Context context, final View itemView, CardActionListener listener) {
            super(itemView);
            float density = context.getResources().getDisplayMetrics().density;
            // Writes the adapter's field: density rounded up with 1 as the floor, e.g. 1.5 gives
            // 2.
            imageScale = 1;
            if (density > 1.0f) {
                imageScale = (int) Math.ceil(density);
            }
            this.listener = listener;
            this.imageView = (ImageView) itemView.findViewById(R.id.imageView2);
            this.nameView = (AppCompatTextView) itemView.findViewById(R.id.item_name);
            this.priceView = (TextView) itemView.findViewById(R.id.item_price);
            this.discountView = (TextView) itemView.findViewById(R.id.item_price_discount);
            this.discountView.setPaintFlags(discountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            CardApiClient client = new CardApiClient(context, ApiConfig.baseUrl);
            this.token = client.getSessionToken();
            this.uuid = client.getDeviceUuid();
            // Taps on the row and on parent_click both call onItemClick with the bound product.
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.parent_click).setOnClickListener(this);
        }

        /**
         * Stores only the product; position is accepted but not kept.
         */
        public void bind(int position, Order product)
        {
            this.product = product;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.trybutton) {
                if (this.listener != null) {
                    this.listener.onTryClick(this.product);
                }
            } else if (this.listener != null) {
                this.listener.onItemClick(this.product);
            }
        }
    }

    private LayoutInflater inflater;
    public Context context;
    private CardActionListener listener;
    private int imageScale;
    @LayoutRes
    private int layoutRes = R.layout.item_orders_ng;

    public SimpleProductAdapter(Context context, CardActionListener listener) {
        super(Order.DIFF_CALLBACK);
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Affects only holders created afterwards; rows already built keep their layout until recycled
     * out.
     */
    public void setLayoutRes(@LayoutRes int layoutRes)
    {
        this.layoutRes = layoutRes;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CardViewHolder(this.context, this.inflater.inflate(this.layoutRes, parent, false), this.listener);
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, final int position) {
        Order product = getItem(position);
        if (product != null) {
            // The image path is cut after its last slash and the scale number put in place of its
            // last segment, e.g. "img/p1/full" at scale 2 requests "img/p1/2" with token and uuid
            // as query parameters.
            ImageLoaders.getImageRequestManager(this.context).load(String.format(holder.urlFormat, new Object[]{product.image.substring(0, product.image.lastIndexOf(47)) + '/' + this.imageScale, holder.token, holder.uuid})).placeholder(R.drawable.post_load_icon).into(holder.imageView);
            holder.nameView.setText(Html.fromHtml(product.product_name).toString());
            holder.bind(position, product);
            float price = product.product_price;
            float discount = product.product_price_beforediscount;
            String currency = product.currency;
            // A negative price leaves the price text empty.
            if (price < 0.0f) {
                holder.priceView.setText("");
            } else {
                holder.priceView.setText(AppUtils.formatCurrency(this.context, price, currency));
            }
            // The pre-discount price shows only when positive; INVISIBLE keeps its space so rows
            // stay aligned.
            if (discount > 0.0f) {
                holder.discountView.setVisibility(View.VISIBLE);
                holder.discountView.setText(AppUtils.formatCurrency(this.context, discount, currency));
            } else {
                holder.discountView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
