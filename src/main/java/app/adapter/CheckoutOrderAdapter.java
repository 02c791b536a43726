/*
 * Shows the checkout cart as a list with one row per Order and a single note row after the last
 * order. Order rows show the product image, name, description, quantity and price. Their minus,
 * plus and delete taps go to the CheckoutCallbacks listener along with the row's product id. The
 * adapter is also the note field's TextWatcher, so every edit is passed to listener.setNote, and
 * updateNote copies the listener's note back into the field. The listener is optional, and each
 * call on it is guarded by a null check.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.models.Order;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.ImageLoaders;
import app.checkout.CheckoutCallbacks;
import app.config.ApiConfig;
import app.listeners.ClickRouter;

import java.util.List;

public class CheckoutOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TextWatcher {
    private List<Order> orders;
    private LayoutInflater inflater;
    public Context context;
    private CheckoutCallbacks listener;
    /**
     * The note row made in onCreateViewHolder, kept so that updateNote can reach it; it stays null
     * until that row is first created.
     */
    private NoteHolder noteHolder;

    public CheckoutOrderAdapter(Context context, List<Order> orders, CheckoutCallbacks listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.orders = orders;
        this.listener = listener;
    }

    /**
     * Does nothing before the note row exists. The setText here also fires onTextChanged, which
     * writes the same text back through listener.setNote.
     */
    public void updateNote() {
        if(noteHolder != null && listener != null) {
            noteHolder.noteView.setText(listener.getNote());
        }
    }

    /**
     * Holder for one order row. productId is refreshed on every bind, so button taps act on the
     * order currently shown in this row.
     */
    public class OrderItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        TextView titleView;
        TextView detailView;
        TextView priceView;
        TextView discountView;
        TextView totalPriceView;
        TextView quantityView;
        ImageButton deleteButton;
        Button minButton, maxButton;
        CheckoutCallbacks listener;
        String productId;
        /**
         * String.format in onBindViewHolder fills this template in order: the image key as the
         * path, then the token and the uuid as query values.
         */
        String imageUrlFormat = ApiConfig.baseUrl + "%s?token=%s&uuid=%s";
        String imageToken;
        String imageUuid;
        Context context;

        public OrderItemHolder(Context context, View rootView, CheckoutCallbacks listener) {
            super(rootView);
            this.context = context;

            imageView = (ImageView) rootView.findViewById(R.id.imageview);
            titleView = rootView.findViewById(R.id.title);
            detailView = rootView.findViewById(R.id.detail);
            priceView = rootView.findViewById(R.id.total_price);
            quantityView = rootView.findViewById(R.id.total_number);
            quantityView.setOnClickListener(new ClickRouter(this, 1));
            discountView = rootView.findViewById(R.id.total_discount);
            // Adds a strike-through to the discount view, which shows the price before the
            // discount.
            discountView.setPaintFlags(discountView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
            totalPriceView = rootView.findViewById(R.id.total_price_no);

            // The session token and device uuid are read once when the holder is created, then
            // reused for every order bound to it.
            CardApiClient apiClient = new CardApiClient(context, ApiConfig.baseUrl);
            imageToken = apiClient.getSessionToken();
            imageUuid = apiClient.getDeviceUuid();

            minButton = rootView.findViewById(R.id.min_item);
            maxButton = rootView.findViewById(R.id.max_item);
            deleteButton = rootView.findViewById(R.id.item_delete);

            minButton.setOnClickListener(this);
            maxButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // Taps are ignored when there is no listener. productId holds whatever the last bind
            // set, so it is null before the first bind.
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

        /**
         * Shows a number-entry dialog prefilled with the row's current quantity, with the cursor
         * placed at the end. The listener objects attached here handle OK, Cancel, focus and text
         * changes.
         */
        public static void showQuantityDialog (final OrderItemHolder holder, View view) {
            // custom dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(holder.outer().context);
            View dialogView = LayoutInflater.from(holder.outer().context).inflate(R.layout.dialog_input_number, null);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            // A transparent window background lets only the inflated layout's own shape show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            final EditText inputField = (EditText) dialogView.findViewById(R.id.input);
            Button btOk = (Button) dialogView.findViewById(R.id.btOk);
            Button btCancel = (Button) dialogView.findViewById(R.id.btCancel);

            btCancel.setOnClickListener(new DismissKeyboardListener(holder, dialog));
            btOk.setOnClickListener(new ConfirmQuotaListener(holder, inputField, dialog));
            inputField.setOnFocusChangeListener(new SelectAllOnFocusListener(holder, inputField));

            // The soft keyboard is forced open only if the input field actually took focus.
            boolean isRequestFocus = inputField.requestFocus();

            if(isRequestFocus) {
                InputMethodManager imm = (InputMethodManager)holder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
            }

            // The watcher is attached before the field is prefilled, so it also sees the starting
            // quantity.
            inputField.addTextChangedListener(new QuantityWatcher(holder, inputField, btOk));
            inputField.setText(holder.quantityView.getText());
            inputField.setSelection(inputField.getText().length());

            dialog.show();
        }

        /**
         * Gives the dialog builder the enclosing adapter's context.
         */
        private CheckoutOrderAdapter outer() {
            return CheckoutOrderAdapter.this;
        }

    }

    /**
     * Holder for the note row. The watcher is attached before the first setText, so the starting
     * note also reaches the watcher.
     */
    public class NoteHolder extends RecyclerView.ViewHolder {
        public EditText noteView;

        public NoteHolder(View itemView, String note, TextWatcher textWatcher) {
            super(itemView);
            noteView = (EditText) itemView.findViewById(R.id.note_view);
            noteView.addTextChangedListener(textWatcher);
            noteView.setText(note);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is an order row, and any other type is the note row.
        if(viewType == 0) {
            View itemView = inflater.inflate(R.layout.item_order_checkout, parent, false);
            ImageButton imageButton = (ImageButton) itemView.findViewById(R.id.item_delete);
            // Loads the delete icon and tints it with the accent colour before it is put on the
            // button.
            Drawable newImage = ResourcesCompat.getDrawable(imageButton.getResources(), R.drawable.ic_icon_delete, null);
            DrawableCompat.setTint(newImage, imageButton.getResources().getColor(R.color.accent));
            DrawableCompat.setTint(newImage, imageButton.getResources().getColor(R.color.accent));
            imageButton.setImageDrawable(newImage);
            return new OrderItemHolder(context, itemView, listener);
        }else {
            View view = inflater.inflate(R.layout.checkout_note, parent, false);
            if(listener != null) {
                // The note starts from the listener, or is empty if there is none. This adapter is
                // passed in as the watcher, so typing reaches onTextChanged.
                this.noteHolder = new NoteHolder(view, listener.getNote(), this);
            } else {
                this.noteHolder = new NoteHolder(view, "", this);
            }

            return noteHolder;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The position just after the last order is the note row. For example, with 3 orders,
        // positions 0 to 2 are type 0 and position 3 is type 1.
        return (orders != null && position == orders.size()) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Only order rows are bound here, because the note row gets its text when it is created.
        if(type == 0) {
            OrderItemHolder myholder = (OrderItemHolder) holder;
            Order order = this.orders.get(position);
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
            // At a quantity of 1 or less the minus button is disabled, so it cannot be tapped.
            // Above 1 it is enabled again, which matters because rows are recycled.
            if(numOrder <= 1) {
                myholder.minButton.setEnabled(false);
            } else {
                myholder.minButton.setEnabled(true);
            }
            myholder.quantityView.setText(String.valueOf(numOrder));
            String description = order.description;
            myholder.detailView.setText(Html.fromHtml(description).toString());

            float newPrice = order.product_price;
            float oldPrice = order.product_price_beforediscount;
            String currency = order.currency;
            // A price before discount above a tiny threshold counts as a discount. For example,
            // 120.0 before and 99.0 now shows 99.0 in totalPriceView and a struck-through 120.0 in
            // discountView, with the description limited to one line. A value of 0 shows only
            // priceView and allows two lines.
            if(oldPrice > 0.000001) {
                myholder.priceView.setVisibility(View.GONE);
                myholder.totalPriceView.setVisibility(View.VISIBLE);
                myholder.discountView.setVisibility(View.VISIBLE);
                myholder.detailView.setMaxLines(1);

                myholder.totalPriceView.setText(AppUtils.formatCurrency(myholder.context, newPrice, currency));
                myholder.discountView.setText(AppUtils.formatCurrency(myholder.context, oldPrice, currency));
            } else {
                myholder.detailView.setMaxLines(2);
                myholder.totalPriceView.setVisibility(View.GONE);
                myholder.discountView.setVisibility(View.GONE);
                myholder.priceView.setVisibility(View.VISIBLE);
                myholder.priceView.setText(AppUtils.formatCurrency(myholder.context, newPrice, currency));
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id.
        return position;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the note. A null list gives zero rows, so there is no note row either.
        return orders == null ? 0 : orders.size() + 1;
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
}
