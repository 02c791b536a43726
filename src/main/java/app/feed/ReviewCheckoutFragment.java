/*
 * Drives the order review screen inside CheckoutActivity on top of the shared OrderNGViewmodel
 * singleton, and serves as the CheckoutCallbacks that ReviewAdapter calls for item edits, note
 * text and payment or shipment choice. onCreateView subscribes to the view model's LiveData for
 * items, the place-order response, item total and delivery fee, the used-credits result and
 * errors. Response and error observers first close the shared spinner and then reset their
 * LiveData, so a value that has been handled is not shown again. Pay now opens the spinner and
 * calls placeOrder. A card token returned with request 300 goes to placeOrderOmise, and an OK
 * result for request 2327 clears the items and closes the checkout with RESULT_OK.
 */
package app.feed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ReviewAdapter;
import app.cards.AppUtils;
import app.checkout.CheckoutCallbacks;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.CreditCardActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.view.ScrollEndDecoration;
import com.synera.cards.yaowarat.R;

import java.util.ArrayList;
import java.util.List;

public class ReviewCheckoutFragment extends BaseFragment implements CheckoutCallbacks, View.OnClickListener, ScrollEndDecoration.ScrollEndListener {
    OrderNGViewmodel viewModel;
    RecyclerView recyclerView;
    Button payNowButton;
    TextView totalPrice;
    ReviewAdapter adapter;
    /**
     * Set in onAttach; onCreateView and the dialogs depend on it, so the fragment must be attached
     * to a CheckoutActivity before its view is built.
     */
    CheckoutActivity activity;
    /**
     * Static, so one spinner is shared by every instance; onClick builds a new one only when none
     * is showing, and dismisProgress clears it.
     */
    public static ProgressDialog progressDialog;
    /**
     * Both point back to this fragment once onCreateView runs, and are handed to the adapter and
     * scroll decorations from inside the anonymous observers.
     */
    CheckoutCallbacks presenter;
    View noteLayout;
    ScrollEndDecoration.ScrollEndListener decorationListener;


    /**
     * Item edits from the adapter change only the view model; any redraw depends on what the view
     * model then publishes to the observers in onCreateView.
     */
    @Override
    public void removeItem(String id) {
        viewModel.deleteItem(id);
    }

    @Override
    public void setQuantity(String id, int number) {
        viewModel.addItemNumber(id, number);
    }

    @Override
    public void decreaseItem(String id) {
        viewModel.minItem(id);
    }

    @Override
    public void increaseItem(String id) {
        viewModel.maxItem(id);
    }

    @Override
    public PaymentMethod getPaymentMethod() {
        // viewModel is null until onCreateView runs, so the getters below return null before then.
        if (viewModel != null) {
            return viewModel.getCurrentPaymentmethod();
        }
        return null;
    }

    @Override
    public ShipmentMethod getShipmentMethod() {
        if (viewModel != null) {
            return viewModel.getCurrentShipmentMethod();
        }
        return null;
    }

    @Override
    public String getCurrency() {
        if (viewModel != null) {
            return viewModel.getCurrency();
        }
        return null;

    }

    @Override
    public void choosePaymentMethod() {
        if (viewModel != null) {
            // Only active methods are listed, and the preselected row is the current method's
            // position among them. Example: A inactive, B active, C active and current gives items
            // [B, C] with index 1. If the current method is not among the active ones, row 0 is
            // preselected. The current method must be non-null, since its id is read.
            List<PaymentMethod> list = viewModel.getListPaymentmethod();
            List<String> stringList = new ArrayList<>();
            int size = list.size();
            int id = viewModel.getCurrentPaymentmethod().id;
            int iactive = 0;
            int indexActive = 0;
            for (int i = 0; i < size; i++) {
                if (!list.get(i).isActive) continue;
                if (list.get(i).id == id) {
                    indexActive = iactive;
                }
                stringList.add(list.get(i).name);
                iactive++;
            }
            String[] items = stringList.toArray(new String[stringList.size()]);
            new AlertDialog.Builder(getContext())
                    .setSingleChoiceItems(items, indexActive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int indexItem) {
                            if (viewModel != null) {
                                // The list is filtered again with the same isActive rule, so
                                // indexItem lands on the method shown in that row as long as the
                                // list has not changed since the dialog opened.
                                List<PaymentMethod> listPayment = viewModel.getListPaymentmethod();
                                List<PaymentMethod> listTmp = new ArrayList<>();
                                int size = listPayment.size();
                                for (int i = 0; i < size; i++) {
                                    if (listPayment.get(i).isActive) {
                                        listTmp.add(listPayment.get(i));
                                    }
                                }

                                viewModel.setCurrentPaymentmethod(listTmp.get(indexItem).id);
                                adapter.refreshPayment();
                            }

                            // Closing on the first tap turns the single-choice list into a one-tap
                            // picker without an OK button.
                            dialogInterface.dismiss();

                        }
                    }).show();
        }

    }

    /**
     * Same index scheme as choosePaymentMethod, applied to shipment methods.
     */
    @Override
    public void chooseShipmentMethod() {
        if (viewModel != null) {
            List<ShipmentMethod> list = viewModel.getListShipmentmethod();
            List<String> stringList = new ArrayList<>();
            int size = list.size();
            int id = viewModel.getCurrentShipmentMethod().id;
            int iactive = 0;
            int indexActive = 0;
            for (int i = 0; i < size; i++) {
                if (!list.get(i).isActive) continue;
                if (list.get(i).id == id) {
                    indexActive = iactive;
                }
                stringList.add(list.get(i).name);
                iactive++;
            }
            String[] items = stringList.toArray(new String[stringList.size()]);
            new AlertDialog.Builder(getContext())
                    .setSingleChoiceItems(items, indexActive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int indexItem) {
                            if (viewModel != null) {
                                List<ShipmentMethod> listShipment = viewModel.getListShipmentmethod();
                                List<ShipmentMethod> listTmp = new ArrayList<>();
                                int size = listShipment.size();
                                for (int i = 0; i < size; i++) {
                                    if (listShipment.get(i).isActive) {
                                        listTmp.add(listShipment.get(i));
                                    }
                                }

                                // Same mapping as for payment: the row index picks from active
                                // methods only, then only the shipment row of the adapter is
                                // redrawn.
                                viewModel.setCurrentShipmentmethod(listTmp.get(indexItem).id);
                                adapter.refreshShipment();
                            }

                            dialogInterface.dismiss();

                        }
                    }).show();
        }

    }

    /**
     * Both scroll callbacks hide the note layout, so it stays hidden whether or not the list is
     * scrolled to its end.
     */
    @Override
    public void onAtEnd() {
        noteLayout.setVisibility(View.GONE);
    }

    @Override
    public void onNotAtEnd() {
        noteLayout.setVisibility(View.GONE);
    }

    @Override
    public String getNote() {
        // An empty note stands in when the view model is not yet set.
        if (viewModel != null) return viewModel.getCurrentNote();
        else return "";
    }

    @Override
    public void setNote(String note) {
        if (viewModel != null) {
            viewModel.setCurrentNote(note);
        }
    }


    /**
     * Handles the used-credits result. Success shows a dialog whose button returns RESULT_OK and
     * finishes the checkout; failure shows msg in an error dialog. resetResult then clears the
     * value so it is not handled again, and a null value from that reset is ignored.
     */
    public static class UsedCreditsObserver implements Observer {
        ReviewCheckoutFragment fragment;

        UsedCreditsObserver(ReviewCheckoutFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onChanged(final Object object) {
            Bundle bundle = (Bundle) object;
            if (bundle != null) {
                boolean status = bundle.getBoolean("status");
                String msg = bundle.getString("msg");
                bundle.getString("transaction_id");
                bundle.getInt("code");
                if (status) {
                    AppUtils.showDialogWithListener("Used credits successfully.", fragment.activity, new ResultOnClickListener(this));
                } else {
                    AppUtils.showErrorDialog(msg, fragment.activity);
                }
                fragment.viewModel.resetResult();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result clears the cart items in the view model before the checkout returns
        // RESULT_OK and closes.
        if (requestCode == 2327) {
            if (resultCode == Activity.RESULT_OK) {
                viewModel.clearItem();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        } else if (requestCode == 3123) {
            // Request 3123 is only logged here; nothing else follows from it.
            Log.d("mymy", "data");
        } else if (requestCode == 300) {
            // The card screen hands back the card token; the order is then placed with it.
            if (resultCode == Activity.RESULT_OK && data != null) {
                viewModel.placeOrderOmise(getActivity(), adapter.getAddress(), data.getStringExtra(CreditCardActivity.EXTRA_TOKEN));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a CheckoutActivity.
        activity = (CheckoutActivity) context;

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.paynow) {
            // A new spinner is built only when none is showing, so repeated taps do not stack
            // dialogs.
            if (progressDialog == null || !progressDialog.isShowing()) {
                try {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // Any other failure drops the reference; the order is still placed below
                    // without a spinner.
                    progressDialog = null;
                }
            }

            // Runs whether or not the spinner appeared; the outcome comes back through the
            // place-order response or error observers.
            viewModel.placeOrder(this, getActivity(), adapter.getAddress());
        }
    }

    /**
     * Cancels and then dismisses; an IllegalArgumentException from a detached window is only
     * logged, and the field is cleared either way.
     */
    public void dismisProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_review_checkout, container, false);
        decorationListener = this;
        recyclerView = view.findViewById(R.id.list);
        noteLayout = view.findViewById(R.id.note_layout);
        noteLayout.setVisibility(View.GONE);
        payNowButton = view.findViewById(R.id.paynow);
        activity.getSupportActionBar().setTitle(getString(R.string.review_order_title));
        payNowButton.setOnClickListener(this);
        totalPrice = view.findViewById(R.id.total_price);
        presenter = this;

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Auto-measure lets the list size itself to its content.
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);


        // Singleton, so the items, chosen methods and note are shared with every other screen that
        // uses it.
        viewModel = OrderNGViewmodel.getInstance();

        viewModel.getOrdersData().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object object) {

                // Each emission builds a new ReviewAdapter over the new list instead of updating
                // the old one.
                List temps = (List) object;
                adapter = new ReviewAdapter(activity, temps, presenter);
                recyclerView.addItemDecoration(new ScrollEndDecoration(decorationListener));
                recyclerView.setAdapter(adapter);
            }
        });

        viewModel.getPlaceOrderResponse().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object object) {
                CartUpdateResponse response = (CartUpdateResponse) object;
                dismisProgress();
                if (response != null) {
                    if (response.status) {
                        Intent intent = new Intent(getContext(), OrderHistoryActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("arg_cardid", viewModel.getCardID());
                        bundle.putString("arg_orderid", response.id);
                        bundle.putBoolean("arg_showdialog", true);
                        // The cart is refreshed before leaving, and the order history screen opens
                        // on the new order with its dialog flag set.
                        viewModel.updateCart();
                        intent.putExtras(bundle);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        AppUtils.showAlertDialog(getActivity().getString(R.string.msg_payment_error), response.msg, getContext());

                    }
                    // LiveData delivers its latest value again to observers that become active, so
                    // the handled response is reset to prevent a second order history launch or
                    // alert.
                    viewModel.resetPlaceOrderResponse();
                }

            }
        });

        viewModel.getOrderAllPrice().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object object) {
                Float price = (Float) object;
                // Total is item sum plus delivery fee, e.g. 100.0 + 20.0 = 120.0, formatted with
                // the unit. The other LiveData is read through getValue, so both must already hold
                // a value, or unboxing null throws.
                totalPrice.setText(getString(R.string.total_price, AppUtils.formatCurrencySafe(activity, price + viewModel.getOrderDFee().
                                getValue(),


                        viewModel.getUnit())));
            }
        });

        viewModel.getOrderDFee().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object object) {
                Float price = (Float) object;
                // Mirror of the item-total observer: either value changing recomputes the same sum
                // from the other's current value.
                totalPrice.setText(getString(R.string.total_price, AppUtils.formatCurrencySafe(activity, price + viewModel.getOrderAllPrice().
                                getValue(),

                        viewModel.getUnit())));
            }
        });

        viewModel.getResult().observe(this, new UsedCreditsObserver(this));

        viewModel.getError().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object object) {
                ResultResponse response = (ResultResponse) object;
                dismisProgress();
                if (response != null) {
                    // Code -2 only closes the spinner, with no alert and no reset. Code 123 shows
                    // the generic network message, and any other code shows the server's msg.
                    if (response.code != -2) {
                        String msg = getContext().getString(R.string.MSG_NETWORK_ERROR);
                        if (response.code != 123) {
                            msg = response.msg;
                        }
                        AppUtils.showAlertDialog(getContext().getString(R.string.msg_payment_error), msg, getContext());
                        viewModel.resetError();
                    }

                }

            }
        });


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The static spinner is closed on pause so it is not left on a window that may be leaving.
        dismisProgress();
    }
}
