/*
 * Shows one order's details and lets the user pay for it, reorder it or open a helpdesk chat about
 * it. onCreateView binds the views, wires the buttons and subscribes to the shared
 * OrderHistoryViewmodel, whose order-details updates redraw the status, item rows, tracking,
 * payment, shipment and totals each time. For transfer payments a QrPaymentDialog is filled from
 * the selected payment method's values, and a Timer reloads the order once the parsed expiry time
 * passes. The fields paymentDialog, expiryTime, reloadTimer and showDialog are shared between the
 * observer, showPaymentDialog and scheduleReload. showDialog carries a pending dialog request
 * across recreation until an update that allows a transfer payment uses it.
 */
package app.feed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.ImageLoaders;
import app.config.ApiConfig;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.LinePayActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnClickListener so that the two helpdesk controls can share one handler; every
 * other button gets its own anonymous listener in onCreateView.
 */
public class OrderDetailFragment extends BaseFragment implements View.OnClickListener {

    View linePaymentGroup;
    View rootView;
    View progressView;
    View reorderGroup;
    View qrPaymentButton;
    View linePayButton;
    View sendButton;
    View thaiQrTransfer;
    View paymentReceiveSend;
    TextView orderAddress;
    TextView orderTime;
    TextView orderStatus;
    TextView deliveryLabel;
    TextView subtotalLabel;
    TextView statusRemark;
    TextView deliveryPrice;
    TextView subtotalPrice;
    TextView totalPrice;
    TextView orderTitle;
    TextView paymentInfo;
    TextView paymentRemark;
    TextView shipmentInfo;
    TextView shipmentRemark;
    TextView shipmentFee;
    TextView orderNote;
    TextView trackingLabel;
    ImageView orderIcon;
    ImageView thaiQrImage;
    /**
     * Read once in onAttach and put into every item image URL built by the order-details observer.
     */
    String token;
    TextView trackingInfo;
    LinearLayout historyList;
    LayoutInflater inflater;
    Button reorderButton;
    /**
     * Three %s slots, filled in order with order.image, token and the device UUID; for example
     * image "a.png", token "t" and uuid "u" give ApiConfig.baseUrl + "a.png?token=t&uuid=u".
     */
    String imageUrlFormat = ApiConfig.baseUrl + "%s?token=%s&uuid=%s";
    /**
     * Empty until the first successful order-details update sets it, so a helpdesk tap before then
     * sends the bare prefix "Order ID:" and reorder gets an empty ID.
     */
    String orderId = "";
    /**
     * Null until showPaymentDialog first runs, and each call replaces it with a new instance; the
     * observer and onSaveInstanceState check it for null before asking isShowing.
     */
    QrPaymentDialog paymentDialog;
    /**
     * At most one timer is live, because scheduleReload cancels the previous one before creating
     * another; onDestroy cancels it as well.
     */
    Timer reloadTimer;
    OrderHistoryViewmodel viewModel;
    /**
     * Unix time in seconds taken from the payment method's value at index 4; 0 means none has been
     * parsed yet, and an empty value leaves the previous one in place.
     */
    long expiryTime = 0;
    /**
     * Set by requestDialog or by restored state, and cleared once the dialog is shown or once the
     * order no longer allows a transfer payment.
     */
    boolean showDialog = false;

    /**
     * Builds a new dialog from the cached order-details value, not from a fresh load. It expects
     * that value to be non-null, payment_method and shipment_method to parse as integers and one
     * payment method to match; otherwise values.get throws. When IDs repeat, the last match in
     * each list wins. It also writes the shipment name and remark into the page.
     */
    private void showPaymentDialog() {
        paymentDialog = new QrPaymentDialog();
        CartUpdateResponse cartUpdateResponse = (CartUpdateResponse) viewModel.getOrderDetails().getValue();
        PaymentMethod paymentMethodinfo = null;
        ShipmentMethod shipmentMethodinfo = null;
        float shipmentPrice = 0;
        int paymentid = Integer.valueOf(cartUpdateResponse.payment_method);
        for (PaymentMethod payment : cartUpdateResponse.paymentMethods) {
            if (payment.id == paymentid) paymentMethodinfo = payment;
        }
        int shipmentid = Integer.valueOf(cartUpdateResponse.shipment_method);
        for (ShipmentMethod shipment : cartUpdateResponse.shipmentMethods) {
            if (shipment.id == shipmentid) shipmentMethodinfo = shipment;
        }
        // A shipment remark that is null, empty or the text "null" forces the price to 0 even when
        // the method has a fee; a non-null shipment_fee on the response then overrides both.
        // Example: total_price 100, a method with fee 40 and a remark, shipment_fee 50, gives 150.
        if (shipmentMethodinfo != null) {
            shipmentInfo.setText(shipmentMethodinfo.name);
            if (shipmentMethodinfo.remark == null || shipmentMethodinfo.remark.isEmpty() || shipmentMethodinfo.remark.contentEquals("null")) {
                shipmentRemark.setText("-");
                shipmentPrice = 0;
            } else {
                shipmentRemark.setText(shipmentMethodinfo.remark);
                shipmentPrice = (float) shipmentMethodinfo.fee;
            }
        }
        if (cartUpdateResponse.shipment_fee != null) {
            shipmentPrice = cartUpdateResponse.shipment_fee.floatValue();
        }
        paymentDialog.setAccountName(paymentMethodinfo.values.get(1));
        paymentDialog.setExpireTime(paymentMethodinfo.values.get(4));
        paymentDialog.setCardId(viewModel.getCardID());

        // The dialog total is always formatted as THB, unlike the page totals, which use the
        // response's currency.
        paymentDialog.setTotalValue(AppUtils.formatCurrencySafe(getContext(), cartUpdateResponse.total_price + shipmentPrice, "THB"));
        paymentDialog.setAccountId(paymentMethodinfo.values.get(2));
        paymentDialog.setQr(paymentMethodinfo.values.get(3));
        paymentDialog.show(getFragmentManager(), "popup_info");
        // A timer is only scheduled when index 4 holds a value; Long.parseLong throws if that
        // value is not a plain integer.
        if (!paymentMethodinfo.values.get(4).isEmpty()) {
            expiryTime = Long.parseLong(paymentMethodinfo.values.get(4));
            scheduleReload();
        }

    }

    /**
     * Reloads the order when expiryTime is reached. A past expiry reloads at once on the calling
     * thread, and any other case reloads from the Timer's background thread. Any earlier pending
     * reload is dropped first.
     */
    private void scheduleReload() {
        if (reloadTimer != null) {
            reloadTimer.cancel();
        }
        reloadTimer = new Timer();
        // expiryTime is in seconds; reload the order once it has passed
        long interval = (expiryTime - (System.currentTimeMillis() / 1000)) * 1000;
        // With no expiry the reload still fires, after 999999 ms, about 16.7 minutes.
        if (expiryTime <= 0) {
            interval = 999999;
        }
        // Example: expiryTime 30 s ahead gives 30000 ms and a scheduled task; an expiry already
        // passed gives zero or a negative value, so the reload happens now and the new timer stays
        // empty.
        if (interval < 1000) {
            viewModel.reloadOrder(this.getContext(), "true");

        } else {
            reloadTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The task runs later on the timer thread, so the field is checked again
                    // before use.
                    if (viewModel != null) {
                        viewModel.reloadOrder(OrderDetailFragment.this.getContext(), "true");

                    }
                }
            }, interval);
        }
    }

    /**
     * Only raises the flag; the dialog itself appears on the next order-details update whose
     * payment method qualifies for a transfer, and an update that does not qualify clears the flag
     * instead.
     */
    public void requestDialog() {
        showDialog = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // request code used when starting LinePayActivity
        if (requestCode == 2327) {
            // Both outcomes send the same "updateorderstatus" broadcast with the card ID, so the
            // status is refreshed whether the payment finished or not.
            if (resultCode == Activity.RESULT_OK) {
                AppUtils.broadcastActionWithMessage(getContext(), "updateorderstatus", viewModel.getCardID());
            } else {
                AppUtils.broadcastActionWithMessage(getContext(), "updateorderstatus", viewModel.getCardID());

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context c) {
        // The inflater kept here is the one the order-details observer uses for item rows, and the
        // token is read once per attach.
        super.onAttach(c);
        inflater = this.getLayoutInflater();
        token = AppUtils.getToken(c);
        // The title is set only when the host is OrderHistoryActivity; any other host keeps its
        // own title.
        if (c instanceof OrderHistoryActivity)
            ((OrderHistoryActivity) c).setTitle("Order details");
    }

    @Override
    public void onClick(View v) {
        // Opens the helpdesk list for this card with the text "Order ID:" plus orderId as its
        // starting string; both controls that use it are disabled when the card has no helpdesk.
        Intent helpdeskIntent = new Intent(getContext(), HelpdeskList.class);
        String initString = "Order ID:" + orderId;
        helpdeskIntent.putExtra("card_id", viewModel.getCardID());
        helpdeskIntent.putExtra("initstring", initString);
        this.getContext().startActivity(helpdeskIntent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_detail, container, false);
        // After recreation the system restores any dialog tagged "popup_info", but paymentDialog
        // is null in the new instance, so that copy is dismissed and the saved flag is restored
        // instead; the next qualifying update then rebuilds the dialog from fresh data.
        if (savedInstanceState != null) {
            Fragment fragment;
            if ((fragment = this.getFragmentManager().findFragmentByTag("popup_info")) != null) {
                ((QrPaymentDialog) fragment).dismiss();
            }
            showDialog = savedInstanceState.getBoolean("showDialog", false);
        }
        statusRemark = rootView.findViewById(R.id.status_remark);
        orderTitle = rootView.findViewById(R.id.order_title);
        progressView = rootView.findViewById(R.id.progress);
        orderTime = rootView.findViewById(R.id.order_time);
        orderIcon = rootView.findViewById(R.id.order_icon);
        reorderGroup = rootView.findViewById(R.id.payment_reorder_group);
        reorderButton = rootView.findViewById(R.id.payment_reorder_button);
        paymentInfo = rootView.findViewById(R.id.payment_info);
        paymentRemark = rootView.findViewById(R.id.payment_remark);
        shipmentInfo = rootView.findViewById(R.id.shipment_info);
        shipmentRemark = rootView.findViewById(R.id.shipment_remark);
        shipmentFee = rootView.findViewById(R.id.shipment_fee);
        trackingLabel = rootView.findViewById(R.id.tracking_label);
        trackingInfo = rootView.findViewById(R.id.tracking_info);
        totalPrice = rootView.findViewById(R.id.total_price);
        subtotalPrice = rootView.findViewById(R.id.subtotal_price);
        deliveryPrice = rootView.findViewById(R.id.delivery_price);

        subtotalLabel = rootView.findViewById(R.id.subtotal_label);
        deliveryLabel = rootView.findViewById(R.id.delivery_label);

        historyList = rootView.findViewById(R.id.history_list);
        orderNote = rootView.findViewById(R.id.order_note);
        orderAddress = rootView.findViewById(R.id.order_address);
        orderStatus = rootView.findViewById(R.id.order_status);
        paymentReceiveSend = rootView.findViewById(R.id.payment_receive_send);
        linePaymentGroup = rootView.findViewById(R.id.line_payment);
        qrPaymentButton = rootView.findViewById(R.id.qr_payment_button);
        linePayButton = rootView.findViewById(R.id.line_payment_button);
        thaiQrImage =  rootView.findViewById(R.id.payment_thaiqr);
        thaiQrTransfer =  rootView.findViewById(R.id.payment_thaiqr_tran);


        paymentReceiveSend.setOnClickListener(this);
        sendButton = rootView.findViewById(R.id.appCompatButton);
        sendButton.setOnClickListener(this);
        // Asks for a reload and at once opens the dialog from the cached data; when the reloaded
        // details arrive, the observer's open-dialog block refreshes the dialog's fields.
        qrPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.reloadOrder(OrderDetailFragment.this.getContext(), "true");
                showPaymentDialog();
            }
        });

        linePayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LinePayActivity gets the current order through the OrderNGViewmodel singleton as
                // well as the order ID extra; request code 2327 routes its result to
                // onActivityResult.
                OrderNGViewmodel.getInstance().setCurrentSuccessResponse((CartUpdateResponse) viewModel.getOrderDetails().getValue());
                Intent lineIntent = new Intent(getActivity(), LinePayActivity.class);

                lineIntent.putExtra("ARG_ORDERID", viewModel.OrderID);
                startActivityForResult(lineIntent, 2327);
            }
        });
        // viewModel is only assigned here, after the click listeners are wired; those listeners
        // read it when they are tapped, not when they are created.
        viewModel = OrderHistoryViewmodel.getInstance();
        // Every observer here is tied to the fragment's lifecycle, so updates are delivered only
        // while it is active.
        viewModel.getError().observe(this, new ReloadOwner(this));

        String cardid = viewModel.getCardID();
        ContentResolver cr = getContext().getContentResolver();
        int chatHelpdeskIs = 0;
        // Only card IDs starting with "OL" are looked up in the provider. Any other card, or a
        // missing or empty cursor, leaves chatHelpdeskIs at 0 and disables both helpdesk controls.
        // The card ID is passed as the LIKE argument, and only the first row, ordered by card_id,
        // is read. The cursor is closed on both branches.
        if (viewModel.getCardID().startsWith("OL")) {
            String[] columns = new String[]{"has_helpdesk"};
            String[] selectionArgs = new String[]{cardid};
            Cursor cursor = cr.query(CardProvider.CARDS_URI, columns, "card_id LIKE ?", selectionArgs, "card_id asc limit 1");
            if (cursor != null && cursor.moveToNext()) {
                boolean hasHelpdesk = cursor.getInt(0) == 1;
                chatHelpdeskIs = hasHelpdesk ? 1 : 0;
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }

        if (chatHelpdeskIs == 0) {
            paymentReceiveSend.setEnabled(false);
            sendButton.setEnabled(false);
        }

        reorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the orderId held at tap time, which may still be empty if no update has
                // arrived yet.
                if (viewModel != null) {
                    viewModel.reorder(OrderDetailFragment.this.getContext(), orderId);
                }
            }
        });
        viewModel.getReorder().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                CartUpdateResponse cartUpdated = (CartUpdateResponse) o;
                // A response whose status is false is ignored. On success the reorder value is
                // reset, checkout opens for this card with an empty card name, and the host
                // activity is finished, so this screen does not stay behind checkout.
                if (cartUpdated.status) {
                    viewModel.resetReorder();
                    Intent intent = new Intent(getContext(), CheckoutActivity.class);
                    intent.putExtra("cardid", viewModel.getCardID());
                    intent.putExtra("cardname", "");
                    startActivityForResult(intent, 3478);
                    getActivity().finish();
                }
            }
        });
        viewModel.getOrderDetails().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                CartUpdateResponse cartUpdateResponse = (CartUpdateResponse) o;
                Log.d("mymy", ";" + cartUpdateResponse.code);
                // A response whose status is false changes nothing on screen, and the progress
                // view stays up until a successful one arrives.
                if (cartUpdateResponse.status) {
                    progressView.setVisibility(View.GONE);
                    statusRemark.setText(cartUpdateResponse.status_remark);
                    orderStatus.setText(cartUpdateResponse.status_name);
                    String statusname = cartUpdateResponse.status_cart;
                    if (statusname.contentEquals("P")) {
                        orderStatus.setTextColor(Color.parseColor("#63a2eb"));
                    } else if (statusname.contentEquals("N")) {
                        orderStatus.setTextColor(Color.parseColor("#fb4a4a"));
                    } else if (statusname.contentEquals("C")) {
                        orderStatus.setTextColor(Color.parseColor("#42b88e"));
                    } else if (statusname.contentEquals("R")) {
                        orderStatus.setTextColor(Color.parseColor("#F5a623"));
                    } else if (statusname.contentEquals("I")) {
                        orderStatus.setTextColor(Color.parseColor("#9b9b9b"));
                    } else {
                        orderStatus.setTextColor(ResourcesCompat.getColor(orderStatus.getResources(),R.color.accent,null));
                    }
                    orderId = cartUpdateResponse.id;
                    // Status "C" hides the status remark and shows the reorder group; every other
                    // status does the opposite.
                    if (cartUpdateResponse.status_cart.contentEquals("C")) {
                        statusRemark.setVisibility(View.GONE);
                        reorderGroup.setVisibility(View.VISIBLE);
                    } else {
                        statusRemark.setVisibility(View.VISIBLE);
                        reorderGroup.setVisibility(View.GONE);
                    }


                    orderTitle.setText("Order ID:" + cartUpdateResponse.id);
                    // updated is cast to int before formatting, so a value above Integer.MAX_VALUE
                    // would wrap.
                    orderTime.setText(AppUtils.formatDateTime((int) cartUpdateResponse.updated, AppUtils.getLocale(getContext())));
                    PaymentMethod paymentMethodinfo = null;
                    ShipmentMethod shipmentMethodinfo = null;
                    // Same ID lookup as showPaymentDialog. An ID with no match leaves the method
                    // null, which skips the payment section or the shipment text below.
                    int paymentid = Integer.valueOf(cartUpdateResponse.payment_method);
                    for (PaymentMethod payment : cartUpdateResponse.paymentMethods) {
                        if (payment.id == paymentid) paymentMethodinfo = payment;
                    }
                    int shipmentid = Integer.valueOf(cartUpdateResponse.shipment_method);
                    for (ShipmentMethod shipment : cartUpdateResponse.shipmentMethods) {
                        if (shipment.id == shipmentid) shipmentMethodinfo = shipment;
                    }


                    // Rows are rebuilt from scratch on every update, so repeated reloads do not
                    // stack rows, and only the first row hides its divider line.
                    historyList.removeAllViews();
                    int itemCount = 0;
                    String baseImage = null;
                    for (Order order : cartUpdateResponse.orders) {
                        View orderView = OrderDetailFragment.this.inflater.inflate(R.layout.item_order_history, historyList, false);
                        ImageView orderImage = (ImageView) orderView.findViewById(R.id.imageview);
                        TextView orderName = (TextView) orderView.findViewById(R.id.title);
                        TextView orderDetail = (TextView) orderView.findViewById(R.id.detail);
                        TextView orderPrice = (TextView) orderView.findViewById(R.id.total_price);
                        TextView orderQuantity = (TextView) orderView.findViewById(R.id.total_number);
                        View line = orderView.findViewById(R.id.line);
                        orderName.setText(order.product_name);
                        if (itemCount == 0) {
                            line.setVisibility(View.GONE);
                        } else {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (order.description.isEmpty()) {
                            orderDetail.setVisibility(View.GONE);
                        } else {
                            orderDetail.setText(order.description);
                            orderDetail.setVisibility(View.VISIBLE);
                        }
                        // The quantity is shown with an x prefix, for example numorder 3 gives
                        // "x3".
                        orderQuantity.setText(String.format("x%d", order.numorder));
                        orderPrice.setText(AppUtils.formatCurrencySafe(OrderDetailFragment.this.getContext(), order.product_price, order.currency));
                        String orderImageUrl = String.format(imageUrlFormat, order.image, token, CardApiClient.getDeviceUuid(getContext()));
                        // The first item's image URL becomes the order icon loaded after the loop.
                        if (baseImage == null) {
                            baseImage = orderImageUrl;
                        }
                        ImageLoaders.getImageRequestManager(OrderDetailFragment.this.getContext())
                                .load(orderImageUrl)
                                .placeholder(R.drawable.post_load_icon).
                                into(orderImage);
                        historyList.addView(orderView);
                        itemCount++;
                    }

                    ImageLoaders.getImageRequestManager(OrderDetailFragment.this.getContext()).load(baseImage).placeholder(R.drawable.post_load_icon).into(orderIcon);
                    if (cartUpdateResponse.tracking_number != null && !cartUpdateResponse.tracking_number.isEmpty()) {
                        trackingInfo.setText(cartUpdateResponse.tracking_number);
                        trackingLabel.setVisibility(View.VISIBLE);
                        trackingInfo.setVisibility(View.VISIBLE);

                        // The URL is stored as the view's tag and read back on click, and the
                        // listener is removed when there is no URL, so a link from an earlier
                        // update never stays active.
                        if (cartUpdateResponse.tracking_url != null && !cartUpdateResponse.tracking_url.isEmpty()) {
                            trackingInfo.setTag(cartUpdateResponse.tracking_url);
                            trackingInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Uri webpage = Uri.parse((String) v.getTag());
                                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                    // The browser intent starts only if some app resolves it;
                                    // otherwise the tap does nothing.
                                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                        startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            trackingInfo.setOnClickListener(null);
                        }
                    } else {
                        trackingLabel.setVisibility(View.GONE);
                        trackingInfo.setVisibility(View.GONE);
                    }

                    if (paymentMethodinfo != null) {
                        paymentInfo.setText(paymentMethodinfo.name);
                        // Transfer mode needs a status other than C or P, type "transfer", and
                        // non-empty values at indexes 1 and 2. The "line" type shows only the
                        // LinePayActivity button. Any other case closes an open dialog and clears
                        // a pending request.
                        boolean cancelCondition = cartUpdateResponse.status_cart.contentEquals("C");
                        boolean paidCondition = cartUpdateResponse.status_cart.contentEquals("P");
                        if (!cancelCondition && !paidCondition && paymentMethodinfo.type.contentEquals("transfer") && !paymentMethodinfo.values.get(2).isEmpty() && !paymentMethodinfo.values.get(1).isEmpty()) {
                            // A pending request from requestDialog or restored state is used here,
                            // once, and only while a transfer payment is still possible.
                            if (showDialog) {
                                viewModel.reloadOrder(OrderDetailFragment.this.getContext(), "true");
                                showPaymentDialog();
                                showDialog = false;
                            }
                            linePaymentGroup.setVisibility(View.VISIBLE);
                            linePayButton.setVisibility(View.GONE);
                            qrPaymentButton.setVisibility(View.VISIBLE);
                            thaiQrImage.setVisibility(View.VISIBLE);
                            thaiQrTransfer.setVisibility(View.VISIBLE);

                        } else if (!cancelCondition && !paidCondition && paymentMethodinfo.type.contentEquals("line")) {
                            linePaymentGroup.setVisibility(View.VISIBLE);
                            linePayButton.setVisibility(View.VISIBLE);
                            qrPaymentButton.setVisibility(View.GONE);
                            thaiQrImage.setVisibility(View.GONE);
                            thaiQrTransfer.setVisibility(View.GONE);
                        } else {
                            if (paymentDialog != null && paymentDialog.isShowing()) {
                                paymentDialog.dismiss();
                            }
                            showDialog = false;
                            linePayButton.setVisibility(View.GONE);
                            linePaymentGroup.setVisibility(View.GONE);
                            qrPaymentButton.setVisibility(View.GONE);
                            thaiQrImage.setVisibility(View.GONE);
                            thaiQrTransfer.setVisibility(View.GONE);
                        }
                        // As with shipment and note, a null, empty or literal "null" remark shows
                        // as "-".
                        if (paymentMethodinfo.remark == null || paymentMethodinfo.remark.isEmpty() || paymentMethodinfo.remark.contentEquals("null")) {
                            paymentRemark.setText("-");
                        } else {
                            paymentRemark.setText(paymentMethodinfo.remark);
                        }
                    }
                    // Same price rule as showPaymentDialog: no usable remark means 0, and a
                    // non-null shipment_fee always wins. Example: total_price 200, fee 30 with a
                    // remark and no shipment_fee, gives a total of 230 and a delivery line of 30.
                    float shipmentPrice = 0;
                    if (shipmentMethodinfo != null) {
                        shipmentInfo.setText(shipmentMethodinfo.name);
                        if (shipmentMethodinfo.remark == null || shipmentMethodinfo.remark.isEmpty() || shipmentMethodinfo.remark.contentEquals("null")) {
                            shipmentRemark.setText("-");
                            shipmentPrice = 0;
                        } else {
                            shipmentRemark.setText(shipmentMethodinfo.remark);
                            shipmentPrice = (float) shipmentMethodinfo.fee;
                        }
                    }
                    if (cartUpdateResponse.shipment_fee != null) {
                        shipmentPrice = cartUpdateResponse.shipment_fee.floatValue();
                    }
                    totalPrice.setText(AppUtils.formatCurrencySafe(getContext(), cartUpdateResponse.total_price + shipmentPrice, cartUpdateResponse.currency));

                    // All price rows are made visible on every successful update, whatever their
                    // state before.
                    subtotalPrice.setVisibility(View.VISIBLE);
                    deliveryPrice.setVisibility(View.VISIBLE);
                    subtotalLabel.setVisibility(View.VISIBLE);
                    deliveryLabel.setVisibility(View.VISIBLE);
                    shipmentFee.setVisibility(View.VISIBLE);
                    subtotalPrice.setText(AppUtils.formatCurrencySafe(getContext(), cartUpdateResponse.total_price, cartUpdateResponse.currency));
                    deliveryPrice.setText(AppUtils.formatCurrencySafe(getContext(), shipmentPrice, cartUpdateResponse.currency));
                    // This line uses formatCurrency, while the other price rows use
                    // formatCurrencySafe.
                    shipmentFee.setText(getString(R.string.delivery_fee_format, AppUtils.formatCurrency(getContext(), shipmentPrice, cartUpdateResponse.currency)));

                    // While the dialog is open, each update refreshes its fields and, unless that
                    // expiryTime has already passed, reschedules the reload from the expiryTime set
                    // by showPaymentDialog. paymentMethodinfo must be non-null here.
                    if (paymentDialog != null && paymentDialog.isShowing()) {
                        paymentDialog.setAccountName(paymentMethodinfo.values.get(1));
                        paymentDialog.setExpireTime(paymentMethodinfo.values.get(4));
                        // Like showPaymentDialog, the refreshed dialog total is formatted as THB
                        // regardless of the response currency.
                        paymentDialog.setTotalValue(AppUtils.formatCurrencySafe(getContext(), cartUpdateResponse.total_price + shipmentPrice, "THB"));
                        paymentDialog.setCardId(viewModel.getCardID());
                        paymentDialog.setAccountId(paymentMethodinfo.values.get(2));
                        paymentDialog.setQr(paymentMethodinfo.values.get(3));
                        if (expiryTime <= 0 || expiryTime > System.currentTimeMillis() / 1000) {
                            scheduleReload();
                        }
                    }

                    // Null, the literal text "null" and the empty string all show as "-".
                    if (cartUpdateResponse.noted == null || cartUpdateResponse.noted.contentEquals("null") || cartUpdateResponse.noted.isEmpty()) {
                        orderNote.setText("-");
                    } else {
                        orderNote.setText(cartUpdateResponse.noted);
                    }
                    orderAddress.setText(cartUpdateResponse.shipment_address);

                }
            }
        });
        return rootView;

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancelling drops any pending reload, so none fires after the fragment is destroyed.
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The saved flag records whether the dialog was open; onCreateView reads it back after
        // recreation so that the dialog can be rebuilt from fresh details.
        if (paymentDialog != null && paymentDialog.isShowing()) {
            showDialog = true;
            outState.putBoolean("showDialog", true);
        } else {
            outState.putBoolean("showDialog", false);
        }
        super.onSaveInstanceState(outState);
    }
}
