/*
 * Cart screen of the checkout flow, backed by the OrderNGViewmodel instance from getInstance.
 * onCreateView observes the order list, errors, total price and results on the view's lifecycle,
 * and each non-empty order list installs a new CheckoutOrderAdapter wired back to this fragment as
 * its CheckoutCallbacks. Item edits from the adapter are passed to the view model, whose LiveData
 * then redraws the list and total. A note box shows while the list is scrolled away from its end
 * and hides at the end, with its text kept in the view model. The pay button opens the review
 * step.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CheckoutOrderAdapter;
import app.checkout.CheckoutCallbacks;
import app.cards.AppUtils;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.view.ScrollEndDecoration;
import com.synera.cards.yaowarat.R;

import java.util.List;

public class CheckoutFragment extends BaseFragment implements CheckoutCallbacks, View.OnClickListener, ScrollEndDecoration.ScrollEndListener {
    CheckoutActivity activity;
    CheckoutOrderAdapter adapter;
    RecyclerView recyclerView;
    Button payButton;
    TextView totalPriceView, emptyView;
    CheckoutCallbacks listener;
    OrderNGViewmodel viewModel;
    View noteLayout;
    EditText noteInput;
    ScrollEndDecoration.ScrollEndListener itemListener;
    Snackbar snackbar = null;

    @Override
    public void onNotAtEnd() {
        // Acts only when the note box is hidden, reloading its text from the view model first so
        // that it shows any note stored while it was hidden.
        if (noteLayout.getVisibility() == View.GONE) {
            noteInput.setText(viewModel.getCurrentNote());
            noteLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAtEnd() {
        // The adapter gets a chance to update its note before the box hides; the adapter is null
        // until a non-empty order list has arrived.
        if (noteLayout.getVisibility() == View.VISIBLE) {
            if (adapter != null) {
                adapter.updateNote();
            }
            noteLayout.setVisibility(View.GONE);
        }
    }



    @Override
    public void onCheckoutResume() {
    }

    @Override
    public void onCheckoutCancel() {

    }

    @Override
    public void onAttach(Context context) {


        super.onAttach(context);
        // The context must be a CheckoutActivity, otherwise attaching fails with a
        // ClassCastException. It supplies the action bar, the adapter's context and the fragment
        // manager.
        activity = (CheckoutActivity) context;

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_checkout, container, false);
        itemListener = this;
        recyclerView = view.findViewById(R.id.list);
        noteLayout = view.findViewById(R.id.note_layout);
        // Starts hidden; onNotAtEnd shows it once the list reports that it is not at its end.
        noteLayout.setVisibility(View.GONE);
        emptyView = view.findViewById(R.id.empty);
        noteInput = view.findViewById(R.id.note_view);
        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Every keystroke is stored in the view model; the null check covers edits made
                // before viewModel is assigned below.
                if(viewModel!=null)
                    viewModel.setCurrentNote(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        activity.getSupportActionBar().setTitle(getString(R.string.cart_title));

        payButton = view.findViewById(R.id.paynow);
        payButton.setOnClickListener(this);
        totalPriceView = view.findViewById(R.id.total_price);

        listener = this;
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(lm);
        viewModel = OrderNGViewmodel.getInstance();
        // Setting the text here also fires the watcher, which writes the same note back to the
        // view model.
        noteInput.setText(viewModel.getCurrentNote());

        // LiveData hands its latest value to this observer when it becomes active. Observers are
        // bound to the fragment's view, not to the fragment.
        viewModel.getOrdersData().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object data) {
                final List items = (List) data;
                // Each non-empty list builds a fresh adapter with this fragment as its callbacks,
                // so item edits come back through setQuantity, increaseItem, decreaseItem and
                // removeItem.
                if (items != null && items.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    adapter = new CheckoutOrderAdapter(activity, items, listener);
                    recyclerView.addItemDecoration(new ScrollEndDecoration(itemListener));
                    payButton.setEnabled(true);
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.setAdapter(adapter);
                } else {
                    // A null or empty list hides the list and disables paying.
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("No items");
                    payButton.setEnabled(false);
                }

            }
        });
        // Errors and results are handled by CartUpdateHandler and DialogResultHandler, each of
        // which is given this fragment.
        viewModel.getError().observe(getViewLifecycleOwner(), new CartUpdateHandler(this));
        viewModel.getOrderAllPrice().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                // The total is formatted with the view model's unit; a null price is passed to
                // formatCurrencySafe as it is.
                Float price = (Float) o;
                totalPriceView.setText(getString(R.string.total_price, AppUtils.formatCurrencySafe(activity, price, viewModel.getUnit())));
            }
        });

        viewModel.getResult().observe(getViewLifecycleOwner(), new DialogResultHandler(this));
        return view;
    }

    @Override
    public void onPause() {
        if (viewModel != null) {
            // The error state is reset on every pause, while the observers are still bound to the
            // view.
            viewModel.resetError();
        }
        super.onPause();
    }

    @Override
    public String getNote() {
        // Before onCreateView assigns the view model, the getters fall back to an empty note or to
        // null.
        if (viewModel != null) {
            return viewModel.getCurrentNote();
        }
        return "";
    }

    @Override
    public void setNote(String note) {
        if (viewModel != null) {
            viewModel.setCurrentNote(note);
        }
    }


    @Override
    public void setQuantity(String id, int qty) {
        viewModel.addItemNumber(id, qty);
    }

    @Override
    public void increaseItem(String id) {
        // Changing the cart dismisses a stale error bar; setQuantity does not.
        if (snackbar != null)
            snackbar.dismiss();
        viewModel.maxItem(id);
    }

    @Override
    public void decreaseItem(String id) {
        if (snackbar != null)
            snackbar.dismiss();
        viewModel.minItem(id);
    }

    @Override
    public void removeItem(String id) {
        if (snackbar != null)
            snackbar.dismiss();
        viewModel.deleteItem(id);
    }

    @Override
    public String getCurrency() {
        if (viewModel != null)
            return viewModel.getCurrency();
        return null;
    }

    @Override
    public ShipmentMethod getShipmentMethod() {
        if (viewModel != null)
            return viewModel.getCurrentShipmentMethod();
        return null;
    }

    @Override
    public PaymentMethod getPaymentMethod() {
        if (viewModel != null)
            return viewModel.getCurrentPaymentmethod();
        return null;
    }

    @Override
    public void onClick(View view) {
        // Only the pay button is handled. It swaps the cart for ReviewCheckoutFragment and adds
        // the change to the back stack, so Back returns to the cart.
        int id = view.getId();
        if (id == R.id.paynow) {
            if (activity != null) {
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, new ReviewCheckoutFragment())
                        .addToBackStack(null)
                        .commit();
            }
        }

    }
}
