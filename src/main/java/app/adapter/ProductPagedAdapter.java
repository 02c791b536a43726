/*
 * Shows a paged list of products, each with an image, name, description, prices and an optional
 * "Try" button. PagedListAdapter compares pages with Order.DIFF_CALLBACK and hands items to
 * onBindViewHolder, which may see null for positions not yet loaded and then leaves the row as it
 * was. Each holder reads the session token and device uuid once at creation and adds them to the
 * image url; constructing a holder also sets the adapter's imageScale from screen density, which
 * bind then uses. Taps on the Try button call onTryClick and any other registered tap calls
 * onItemClick with the holder's current product.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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

public class ProductPagedAdapter extends PagedListAdapter<Order, ProductPagedAdapter.ProductViewHolder> {
    private LayoutInflater inflater;
    public Context context;
    private CardActionListener listener;
    /**
     * Written by every holder constructor and read during bind; holders are always created before
     * the first bind, so it is set in time.
     */
    private int imageScale;

    public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        CardActionListener listener;
        AppCompatTextView nameView;
        TextView detailView;
        TextView priceView;
        TextView plainPriceView;
        TextView discountView;
        String token;
        String uuid;
        /**
         * Filled with the image path, token and uuid in that order.
         */
        String urlFormat = ApiConfig.baseUrl + "%s?token=%s&uuid=%s";
        Button tryButton;
        View tryView;
        Order product;


        public ProductViewHolder(Context context, final View itemView, CardActionListener listener) {
            super(itemView);
            float density = context.getResources().getDisplayMetrics().density;
            // Scale is the density rounded up, with 1 as the floor, e.g. density 2.625 gives 3 and
            // density 0.75 gives 1.
            imageScale = 1;
            if (density > 1.0f) {
                imageScale = (int) Math.ceil(density);
            }
            this.listener = listener;
            this.imageView = (ImageView) itemView.findViewById(R.id.imageView2);
            this.nameView = (AppCompatTextView) itemView.findViewById(R.id.item_name);
            this.detailView = (TextView) itemView.findViewById(R.id.item_detail);
            this.priceView = (TextView) itemView.findViewById(R.id.item_price);
            this.plainPriceView = (TextView) itemView.findViewById(R.id.item_price_no);
            this.discountView = (TextView) itemView.findViewById(R.id.item_price_discount);
            // The discount view always draws struck through, showing the price before discount.
            this.discountView.setPaintFlags(discountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // Token and uuid are read once per holder, so a recycled holder keeps the values from
            // when it was created.
            CardApiClient client = new CardApiClient(context, ApiConfig.baseUrl);
            this.token = client.getSessionToken();
            this.uuid = client.getDeviceUuid();
            this.tryButton = (Button) itemView.findViewById(R.id.trybutton);
            this.tryView = itemView.findViewById(R.id.tryview);
            this.tryButton.setOnClickListener(this);
            // The row, its parent_click child and the Try button all route to onClick, which tells
            // them apart by view id.
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.parent_click).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.trybutton) {
                if (this.listener != null) {
                    // product is the one from the last bind and is null before the first bind.
                    this.listener.onTryClick(this.product);
                }
            } else if (this.listener != null) {
                this.listener.onItemClick(this.product);
            }
        }
    }

    public ProductPagedAdapter(Context context, CardActionListener listener) {
        super(Order.DIFF_CALLBACK);
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProductViewHolder(this.context, this.inflater.inflate(R.layout.item_orders, parent, false), this.listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        Order product = getItem(position);
        if (product != null) {
            // The image path is cut after its last slash and the scale number put in place of its
            // last segment, e.g. "img/p1/full" at scale 3 requests "img/p1/3" with token and uuid
            // as query parameters.
            ImageLoaders.getImageRequestManager(this.context).load(String.format(holder.urlFormat, new Object[]{product.image.substring(0, product.image.lastIndexOf(47)) + '/' + this.imageScale, holder.token, holder.uuid})).placeholder(R.drawable.post_load_icon).into(holder.imageView);
            holder.nameView.setText(Html.fromHtml(product.product_name).toString());
            holder.product = product;
            holder.detailView.setText(Html.fromHtml(product.description).toString());
            float price = product.product_price;
            float discount = product.product_price_beforediscount;
            String currency = product.currency;
            // A negative price blanks both price texts but the visibility rules below still apply.
            if (price < 0.0f) {
                holder.priceView.setText("");
                holder.plainPriceView.setText("");
            } else {
                holder.priceView.setText(AppUtils.formatCurrency(this.context, price, currency));
                holder.plainPriceView.setText(AppUtils.formatCurrency(this.context, price, currency));
            }
            // With a positive pre-discount price, the struck-through old price and the current
            // price show while the plain price is hidden. Otherwise only the plain price shows.
            // INVISIBLE keeps each view's space so rows stay aligned.
            if (discount > 0.0f) {
                holder.discountView.setVisibility(View.VISIBLE);
                holder.priceView.setVisibility(View.VISIBLE);
                holder.plainPriceView.setVisibility(View.INVISIBLE);
                holder.discountView.setText(AppUtils.formatCurrency(this.context, discount, currency));
            } else {
                holder.discountView.setVisibility(View.INVISIBLE);
                holder.priceView.setVisibility(View.INVISIBLE);
                holder.plainPriceView.setVisibility(View.VISIBLE);
            }
            // GONE removes the try area's space entirely when the product has no try option.
            if (product.hasTry) {
                holder.tryView.setVisibility(View.VISIBLE);
                holder.tryButton.setText("Try");
            } else {
                holder.tryView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
