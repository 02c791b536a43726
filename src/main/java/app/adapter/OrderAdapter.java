/*
 * Shows a list of cart orders as rows, each with an icon, an "Order ID" title, a formatted update
 * time and a status label colored by status code. The adapter inflates a row holder in
 * onCreateViewHolder, then onBindViewHolder pushes one CartOrder's fields into the holder's
 * setters and finally binds the click listener together with that order's id. Taps on the row's
 * click area go back to the caller through OnOrderClickListener with the bound id.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.AppUtils;
import app.cards.ImageLoader;
import app.config.ApiConfig;

import com.synera.cards.client.models.CartOrder;
import com.synera.cards.yaowarat.R;

import java.util.List;

/**
 * The list reference is kept as given, so callers that change it must call setOrders or a notify
 * method for rows to refresh.
 */
public class OrderAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private OnOrderClickListener listener;
    private List<CartOrder> orders;

    /**
     * Receives only the order id of the tapped row, not the CartOrder itself.
     */
    public interface OnOrderClickListener {
        void onOrderClick(String id);
    }

    /**
     * Holds the row views and an ImageLoader made for the row's context. The listener and id are
     * set again on each bind, so a recycled holder always reports the order it currently shows.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageLoader imageLoader;
        private ImageView iconView;
        private OnOrderClickListener listener;
        private String orderId;
        private TextView statusView;
        private TextView timeView;
        private TextView titleView;

        public OrderViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.order_icon);
            this.titleView = (TextView) itemView.findViewById(R.id.order_title);
            this.timeView = (TextView) itemView.findViewById(R.id.order_time);
            this.statusView = (TextView) itemView.findViewById(R.id.order_status);
            this.imageLoader = new ImageLoader(itemView.getContext());
            // Only the view with id item_click takes taps, not the whole row.
            itemView.findViewById(R.id.item_click).setOnClickListener(this);
        }

        /**
         * Called last in onBindViewHolder; until the first bind, listener is null and onClick does
         * nothing.
         */
        public void bind(OnOrderClickListener listener, String id) {
            this.listener = listener;
            this.orderId = id;
        }

        /**
         * The url from the order is relative and gets the configured base url in front; the
         * waiting drawable shows until the image arrives.
         */
        public void loadIcon(String url) {
            imageLoader.loadPlaceholder(ApiConfig.baseUrl + url, this.iconView, R.drawable.ic_cover_waiting, 0, 0, 0);
        }

        public void setStatus(String text, String status) {
            this.statusView.setText(text);
            if (status.contentEquals("P")) {
                this.statusView.setTextColor(Color.parseColor("#63a2eb"));
            } else if (status.contentEquals("N")) {
                this.statusView.setTextColor(Color.parseColor("#fb4a4a"));
            } else if (status.contentEquals("C")) {
                this.statusView.setTextColor(Color.parseColor("#42b88e"));
            } else if (status.contentEquals("R")) {
                this.statusView.setTextColor(Color.parseColor("#F5a623"));
            } else if (status.contentEquals("I")) {
                this.statusView.setTextColor(Color.parseColor("#9b9b9b"));
            } else {
                this.statusView.setTextColor(ResourcesCompat.getColor(this.statusView.getResources(), R.color.accent, null));
            }
        }

        public void setTime(long time) {
            this.timeView.setText(AppUtils.formatDateTime((int) time, AppUtils.getLocale(this.timeView.getContext())));
        }

        public void setTitle(String string) {
            // Html.fromHtml then toString strips markup, so an entity in the id is decoded and
            // tags are dropped.
            this.titleView.setText(Html.fromHtml(string).toString());
        }

        @Override
        public void onClick(View v) {
            if (this.listener != null) {
                this.listener.onOrderClick(this.orderId);
            }
        }
    }

    public OrderAdapter(Context context, List<CartOrder> orders, OnOrderClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.orders = orders;
        // Runs before any RecyclerView is attached, so no row is redrawn by it.
        notifyDataSetChanged();
    }

    public void setOrders(List<CartOrder> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        if (this.orders != null) {
            return this.orders.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OrderViewHolder order_holder = (OrderViewHolder) holder;
        // Binding order matters only for the click: bind comes after the views are filled so the
        // holder's id and listener match the displayed order.
        CartOrder order = this.orders.get(position);
        order_holder.setTitle("Order ID: " + order.id);
        order_holder.setTime(order.update_date);
        order_holder.setStatus(order.status_name, order.status);
        order_holder.loadIcon(order.image);
        order_holder.bind(this.listener, order.id);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OrderViewHolder(this.inflater.inflate(R.layout.item_order, parent, false));
    }
}
