/*
 * Shows the checkout review as a list: a header row at position 0, one read-only row per Order,
 * and a footer after the last order. The footer shows the note, which is hidden when empty, plus
 * the payment and shipment methods read from the CheckoutCallbacks listener, the shipping fee and
 * the address. Tapping its payment or shipment row asks the listener to choose again.
 * refreshPayment and refreshShipment read the listener again and rebind the footer once it exists,
 * and getAddress reads the address shown there.
 */
package app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.ImageLoaders;
import app.checkout.CheckoutCallbacks;
import app.config.ApiConfig;

import java.util.List;

public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TextWatcher {
    private List<Order> orders;
    private LayoutInflater inflater;
    public Context context;
    private CheckoutCallbacks listener;

    /**
     * The footer built most recently by onCreateViewHolder. It is null until then, and getAddress
     * and both refresh methods check for that.
     */
    private ReviewFooterHolder footerHolder;

    public ReviewAdapter(Context context, List<Order> orders, CheckoutCallbacks listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.orders = orders;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions map to the header at 0, orders at 1 to n, and the footer at n+1. For example,
        // with 2 orders, 0 is type 0, 1 and 2 are type 1, and 3 is type 2. A null list makes every
        // position type 1, but getItemCount then returns 0.
        int type = 1;
        if(orders != null) {
            if(position == 0) {
                type = 0;
            } else if(position == orders.size() + 1){
                type = 2;
            }
        }
        return type;
    }

    /**
     * The header row binds no data; what it shows comes from its layout.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for one order row in the review. Its constructor does not attach onClick to any view.
     */
    public class ReviewItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        TextView titleView;
        TextView detailView;
        TextView priceView;
        TextView quantityView;
        CheckoutCallbacks listener;
        String productId;
        /**
         * String.format fills this template with the image key, then the session token, then the
         * device uuid.
         */
        String imageUrlFormat = ApiConfig.baseUrl + "%s?token=%s&uuid=%s";
        String imageToken;
        String imageUuid;
        Context context;

        public ReviewItemHolder(Context context, View rootView, CheckoutCallbacks listener) {
            super(rootView);
            this.context = context;

            imageView = (ImageView) rootView.findViewById(R.id.imageview);
            titleView = rootView.findViewById(R.id.title);
            detailView = rootView.findViewById(R.id.detail);
            priceView = rootView.findViewById(R.id.total_price);
            quantityView = rootView.findViewById(R.id.total_number);

            // The token and uuid are read once when the holder is created and reused for every
            // order bound to it.
            CardApiClient apiClient = new CardApiClient(context, ApiConfig.baseUrl);
            imageToken = apiClient.getSessionToken();
            imageUuid = apiClient.getDeviceUuid();

            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if(listener != null) {
                if (viewId == R.id.min_item) {
                    listener.decreaseItem(productId);
                } else if (viewId == R.id.max_item) {
                    listener.increaseItem(productId);
                } else if (viewId == R.id.item_delete) {
                    listener.removeItem(productId);
                }
            }
        }

    }

    public class ReviewFooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View addressRow;
        public View paymentRow;
        public View shipmentRow;
        public TextView addressView;
        public TextView noteView;
        public TextView shipmentInfoView;
        public TextView shipmentRemarkView;
        public TextView paymentInfoView;
        public TextView paymentRemarkView;
        public TextView shipmentFeeView;
        private CheckoutCallbacks listener;

        /**
         * Binds the footer once, when it is created. The note layout is hidden for a null or empty
         * note, and payment and shipment are bound only when the listener returns them.
         */
        public ReviewFooterHolder(View itemView, String note, CheckoutCallbacks listener) {
            super(itemView);
            this.noteView = itemView.findViewById(R.id.note_review);
            this.listener = listener;
            if(note == null || note.isEmpty()) {
                itemView.findViewById(R.id.note_layout).setVisibility(View.GONE);
            } else {
                noteView.setText(note);
            }
            paymentInfoView = itemView.findViewById(R.id.payment_info);
            paymentRemarkView = itemView.findViewById(R.id.payment_remark);
            shipmentInfoView = itemView.findViewById(R.id.shipment_info);
            shipmentRemarkView = itemView.findViewById(R.id.shipment_remark);
            shipmentFeeView = itemView.findViewById(R.id.shipment_fee);
            itemView.findViewById(R.id.payment_receive);
            paymentRow = itemView.findViewById(R.id.review_payment_method);
            shipmentRow = itemView.findViewById(R.id.review_shipment_method);
            addressRow = itemView.findViewById(R.id.shipment_address_layout);
            addressView = itemView.findViewById(R.id.shipment_address);
            paymentRow.setOnClickListener(this);
            shipmentRow.setOnClickListener(this);

            // Without a listener both methods are null, so the info views keep the text from their
            // layout.
            PaymentMethod pm = this.listener != null ? this.listener.getPaymentMethod() : null;
            ShipmentMethod sm = this.listener != null ? this.listener.getShipmentMethod() : null;

            if (pm != null) {
                bindPayment(paymentInfoView, paymentRemarkView, pm);
            }
            if (sm != null) {
                // sm is non-null only when a listener exists, so calling getCurrency on the
                // listener here is reached only with a listener.
                bindShipment(shipmentInfoView, shipmentRemarkView, addressRow, shipmentFeeView, sm, this.listener.getCurrency());
                // The address text is set only here. refreshShipment leaves it unchanged.
                addressView.setText(sm.address);
            }
        }

        /**
         * The payment row and the shipment row each open the matching chooser on the listener.
         */
        @Override
        public void onClick(View v) {
            int clickId = v.getId();
            if(clickId == R.id.review_payment_method) {
                listener.choosePaymentMethod();
            } else if(clickId == R.id.review_shipment_method) {
                listener.chooseShipmentMethod();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is the header, type 1 is an order row, and any other type is the footer.
        if(viewType == 0) {
            View itemView = inflater.inflate(R.layout.item_header, parent, false);
            return new HeaderHolder(itemView);
        } else if (viewType == 1) {
            View itemView = inflater.inflate(R.layout.item_order_review, parent, false);
            return new ReviewItemHolder(context, itemView, listener);
        } else {
            View view = inflater.inflate(R.layout.checkout_review_footer, parent, false);
            if(listener != null) {
                // The footer's note comes from the listener, or is empty when there is none, which
                // hides the note layout.
                footerHolder = new ReviewFooterHolder(view, listener.getNote(), listener);
            } else {
                footerHolder = new ReviewFooterHolder(view, "", listener);
            }
            return footerHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if(type == 1) {
            ReviewItemHolder myholder = (ReviewItemHolder) holder;
            // The header takes position 0, so the order for a given position is at index position
            // - 1.
            Order order = this.orders.get(position - 1);
            String imageKey = order.image;
            String imageUrl = String.format(myholder.imageUrlFormat, imageKey, myholder.imageToken, myholder.imageUuid);
            ImageLoaders.getImageRequestManager(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.post_load_icon)
                    .into(myholder.imageView);

            String productName = order.product_name;
            myholder.titleView.setText(Html.fromHtml(productName).toString());
            myholder.productId = order.credit_product_id;

            int numOrder = order.numorder;
            // The quantity is shown with a leading x, for example "x3".
            myholder.quantityView.setText(String.format("x%d", numOrder));
            String description = order.description;
            myholder.detailView.setText(Html.fromHtml(description).toString());

            float newPrice = order.product_price;
            String currency = order.currency;
            myholder.priceView.setText(AppUtils.formatCurrency(myholder.context, newPrice, currency));
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Adds the header and footer rows. A null list gives no rows at all, not even a header.
        return orders == null ? 0 : orders.size() + 2;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(listener != null) {
            listener.setNote(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public String getAddress() {
        // Returns null until the footer has been created.
        return footerHolder != null ? footerHolder.addressView.getText().toString() : null;
    }

    /**
     * Has no effect before the footer exists. The listener's current payment method must not be
     * null here, because bindPayment reads its name.
     */
    public void refreshPayment() {
        if(footerHolder != null && listener != null) {
            PaymentMethod pm = listener.getPaymentMethod();
            bindPayment(footerHolder.paymentInfoView, footerHolder.paymentRemarkView, pm);
        }
    }

    private void bindPayment(TextView paymentInfoView, TextView paymentRemarkView, PaymentMethod pm) {
        paymentInfoView.setText(pm.name);
        // A remark that is null, empty or the literal text "null" is shown as "-".
        if(pm.remark != null && !pm.remark.isEmpty() && !pm.remark.contentEquals("null")) {
            paymentRemarkView.setText(pm.remark);
        } else {
            paymentRemarkView.setText("-");
        }
    }

    /**
     * Rebinds the name, remark, fee and address-row visibility from the listener's current
     * shipment method, which must not be null.
     */
    public void refreshShipment() {
        if(footerHolder != null && listener != null) {
            ShipmentMethod sm = listener.getShipmentMethod();
            bindShipment(footerHolder.shipmentInfoView, footerHolder.shipmentRemarkView,
                    footerHolder.addressRow, footerHolder.shipmentFeeView, sm, listener.getCurrency());
        }
    }

    private void bindShipment(TextView shipmentInfoView, TextView shipmentRemarkView, View addressRow, TextView shipmentFeeView, ShipmentMethod sm, String currency) {
        shipmentInfoView.setText(sm.name);
        // Uses the same remark rule as payment, but here a missing remark also hides the view.
        if(sm.remark != null && !sm.remark.isEmpty() && !sm.remark.contentEquals("null")) {
            shipmentRemarkView.setVisibility(View.VISIBLE);
            shipmentRemarkView.setText(sm.remark);
        } else {
            shipmentRemarkView.setVisibility(View.GONE);
            shipmentRemarkView.setText("-");
        }

        // A fee of zero hides the fee line. Any other value, for example 50, is formatted as
        // currency and placed in the delivery_fee_format string.
        if(sm.fee != 0) {
            shipmentFeeView.setVisibility(View.VISIBLE);
            shipmentFeeView.setText(context.getString(R.string.delivery_fee_format, AppUtils.formatCurrency(context, (float) sm.fee, currency)));
        } else {
            shipmentFeeView.setVisibility(View.GONE);
        }

        // The address row is shown only for method ids above 1, so ids 0 and 1 hide it.
        if(sm.id > 1) {
            addressRow.setVisibility(View.VISIBLE);
        } else {
            addressRow.setVisibility(View.GONE);
        }
    }
}
