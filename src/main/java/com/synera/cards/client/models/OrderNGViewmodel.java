/*
 * Holds a shopping cart for one card as LiveData and keeps it in step with a server. Local edits
 * in addOrder, maxItem, minItem, addItemNumber and deleteItem change the in-memory order list at
 * once. Each edit recomputes totals through updateCartStatus and sends the new quantity, with a
 * timestamp from newTransaction, to UpdateCartTask. Cart responses come back through
 * onGetCartFinish or onUpdateCartFinish, and they replace local state only when their updated time
 * is not older than the latest timestamp sent. The last accepted response supplies payment and
 * shipment methods, which placeOrder uses to open a card screen or a LinePayActivity screen, or to
 * send the order directly; init must run first because it sets the card id, context and static
 * instance the other methods use.
 */
package com.synera.cards.client.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import co.omise.android.api.Client;
import co.omise.android.api.Request;
import co.omise.android.api.RequestListener;
import co.omise.android.models.Capability;
import co.omise.android.ui.PaymentCreatorActivity;

import com.synera.cards.client.CreditCardActivity;
import com.synera.cards.client.LinePayActivity;
import com.synera.cards.yaowarat.R;

import datasource.OrderDataSourceFactory;

import app.task.AuthorizationCheckTask;
import app.task.BaseBundleTask;
import app.task.CartUpdateTask;
import app.task.CheckOrderTask;
import app.task.GetCartTask;
import app.task.LoadShopTask;
import app.task.PlaceOrderTask;
import app.task.UpdateCartTask;

import app.cards.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Most tasks it starts get this object as their listener, so cart, shop, order and authorization
 * results all arrive here; loadTry is the exception and reports to the caller's listener.
 */
public class OrderNGViewmodel extends ViewModel implements BaseBundleTask.TaskCallback<Bundle>, LoadShopTask.ShopListener, GetCartTask.CartListener, UpdateCartTask.UpdateCartListener, CartUpdateTask.CartUpdateListener, PlaceOrderTask.OrderListener {

    /**
     * Set by init, so getInstance returns null until some instance has run init, and the most
     * recent caller of init is the one returned.
     */
    public static OrderNGViewmodel instance;
    /**
     * Current cart lines; updateCartStatus() drops lines whose quantity has fallen to zero or
     * below.
     */
    private MutableLiveData<List<Order>> hasOrderDatas = new MutableLiveData();
    /**
     * Count of cart lines with a positive quantity, not the sum of their quantities.
     */
    private MutableLiveData<Integer> ordersItem = new MutableLiveData();
    private MutableLiveData<Float> ordersAllPrice = new MutableLiveData();
    /**
     * orderDFee holds the selected shipment method's own fee, while orderFee holds the response's
     * shipment_fee when that is present and falls back to the method fee otherwise.
     */
    private MutableLiveData<Float> orderFee = new MutableLiveData();
    private MutableLiveData<Float> orderDFee = new MutableLiveData();

    private MutableLiveData<Bundle> resultcheckout = new MutableLiveData<>();
    private MutableLiveData<Bundle> resultauthorize = new MutableLiveData<>();
    private MutableLiveData<CartUpdateResponse> resultPlaceOrder = new MutableLiveData<>();

    private MutableLiveData<LineResponse> lineResponse = new MutableLiveData<>();

    private MutableLiveData<List<ShopCategory>> shopCategory = new MutableLiveData<>();
    private MutableLiveData<String[]> suggestData = new MutableLiveData<>();

    private String mAddress = "";
    /**
     * Error channel for observers: responses built here carry id "1" for order and payment errors
     * and id "0" for failed cart responses, and resetError posts code -2.
     */
    private MutableLiveData<ResultResponse> showerror = new MutableLiveData<>();

    private String CardID;
    private String CardName;

    private Executor executor;
    private LiveData<PagedList<Order>> mOrder;
    private String currency = "";
    private Context mContext;
    private GetCartTask.CartListener mcartcallback;
    /**
     * Latest cart timestamp in seconds, taken from newTransaction or from a fetched cart's updated
     * time; cart responses older than this are ignored.
     */
    private long mTransactionTime;
    private String noteTmp;
    /**
     * Last cart response accepted from the server; it supplies the payment and shipment lists, and
     * local code writes total_price, payment_method and shipment_method back into it.
     */
    private CartUpdateResponse currentSuccessResponse;

    public static OrderNGViewmodel getInstance() {
        return instance;

    }

    public String getCDID() {
        return "";
    }
    public String getCreditName() {
        return "";
    }


    /**
     * Returns the currency copied from the last accepted cart response, or an empty string before
     * there is one.
     */
    public String getUnit() {
        return currency;
    }

    /**
     * Resets counters and fees to zero, then loads the saved note and search history for this
     * card; setValue requires the main thread, so call it there.
     */
    public void init(Context cx, String CardID_, String Cardname) {
        ordersItem.postValue(0);
        ordersItem.setValue(0);
        ordersAllPrice.setValue(0.0f);
        orderFee.setValue(0.0f);
        orderDFee.setValue(0.0f);
        instance = this;
        CardID = CardID_;
        mContext = cx;
        CardName = Cardname;

        mcartcallback = this;
        // The note is kept per card under the key that setCurrentNote writes.
        noteTmp = PreferenceManager.getDefaultSharedPreferences(cx).getString("Note_" + CardID_, "");

        suggestData.setValue(AppUtils.getSearchHistory(cx, CardID_));


    }


    /**
     * Sets the first matching line to the given quantity. When the quantity is zero or negative,
     * or no line matches, the local line is left as is and a quantity of 0 is sent to the server.
     */
    public void addItemNumber(String productId, int quantity) {
        List<Order> mEntrys = hasOrderDatas.getValue();
        int newQuantity = 0;
        for (Order order : mEntrys) {
            if (order.credit_product_id.contentEquals(productId)) {
                if (quantity > 0) {
                    order.numorder = quantity;
                    newQuantity = quantity;
                    break;
                }

            }

        }

        // Totals are recomputed before the server call, so observers see the new quantity without
        // waiting for a response.
        updateCartStatus();
        new UpdateCartTask(this.CardID, productId, newQuantity, newTransaction(), mContext, this).execute(0);
    }


    /**
     * The result goes to the listener passed in, not to this view model.
     */
    public void loadTry(Context context, String transactionId, CheckOrderTask.CheckOrderListener cc) {
        new CheckOrderTask(context, cc, this.CardID, transactionId).execute(0);
    }

    // keeps transaction timestamps (seconds) strictly increasing
    private long newTransaction() {
        // Example: with mTransactionTime at 1000 and the clock at 1000 this returns 1001, and a
        // second call in the same second returns 1002; once the clock moves past the stored value,
        // the stored value jumps to the clock.
        long now = System.currentTimeMillis() / 1000L;
        if (mTransactionTime >= now) {
            mTransactionTime++;
        } else mTransactionTime = System.currentTimeMillis() / 1000L;
        return mTransactionTime;
    }


    /**
     * Merges lines by credit_product_id. An existing line gains one, so quantity 2 becomes 3 and 3
     * is sent; otherwise the given order joins with quantity 1. A null list starts a new one.
     */
    public void addOrder(Order order) {
        List<Order> mEntrys = hasOrderDatas.getValue();
        List<Order> okOrder = new ArrayList<>();
        boolean foundDuplicate = false;
        int newQuantity = 0;
        if (mEntrys != null) {
            for (Order entry : mEntrys) {
                if (entry.credit_product_id.contentEquals(order.credit_product_id)) {
                    foundDuplicate = true;
                    newQuantity = entry.numorder + 1;
                    entry.numorder = newQuantity;
                }
                okOrder.add(entry);
            }
        }
        if (!foundDuplicate) {
            order.numorder = 1;
            okOrder.add(order);
            newQuantity = 1;
        }

        new UpdateCartTask(this.CardID, order.credit_product_id, newQuantity, newTransaction(), mContext, this).execute(0);

        // The list must be set before updateCartStatus, which reads it.
        hasOrderDatas.setValue(okOrder);

        updateCartStatus();// recalculate status


    }

    public void updateCartStatus() {
        List<Order> mEntrys = hasOrderDatas.getValue();
        List<Order> okOrder = new ArrayList<>();
        float allPrice = 0.0f;
        // Expects hasOrderDatas to already hold a list from addOrder or a cart response.
        for (Order entry : mEntrys) {
            allPrice = allPrice + (entry.numorder * entry.product_price);
            if (entry.numorder > 0)
                okOrder.add(entry);

        }
        // Keeps the stored response total in step with local edits, because placeOrder checks
        // payment limits against it.
        if (currentSuccessResponse != null)
            currentSuccessResponse.total_price = allPrice;

        hasOrderDatas.setValue(okOrder);

        ordersAllPrice.setValue(allPrice);
        ordersItem.setValue(okOrder.size());
    }

    /**
     * Lowers the first matching line that is above zero and skips lines already at zero, so when
     * no line qualifies the server is sent 0. A line that reaches 0 is removed by
     * updateCartStatus.
     */
    public void minItem(String productId) {
        int newQuantity = 0;
        List<Order> mEntrys = hasOrderDatas.getValue();
        for (Order order : mEntrys) {
            if (order.credit_product_id.contentEquals(productId)) {
                if (order.numorder > 0) {
                    order.numorder -= 1;
                    newQuantity = order.numorder;
                    break;
                }

            }

        }

        updateCartStatus();
        new UpdateCartTask(this.CardID, productId, newQuantity, newTransaction(), mContext, this).execute(0);
    }
    /**
     * Raises the first matching line by one; with no match nothing changes locally and 0 is sent
     * to the server.
     */
    public void maxItem(String productId) {
        int newQuantity = 0;
        List<Order> mEntrys = hasOrderDatas.getValue();
        for (Order order : mEntrys) {
            if (order.credit_product_id.contentEquals(productId)) {
                order.numorder += 1;
                newQuantity = order.numorder;
                break;
            }

        }

        updateCartStatus();
        new UpdateCartTask(this.CardID, productId, newQuantity, newTransaction(), mContext, this).execute(0);
    }

    /**
     * Sets every matching line to zero and sends quantity 0, then lets updateCartStatus remove the
     * zeroed lines and recompute the totals.
     */
    public void deleteItem(String productId) {
        List<Order> allOrder = hasOrderDatas.getValue();
        List<Order> okOrder = new ArrayList<>();
        if (allOrder != null) {
            for (Order entry : allOrder) {
                if (entry.credit_product_id.contentEquals(productId)) entry.numorder = 0;
                okOrder.add(entry);

            }
        }

        new UpdateCartTask(CardID, productId, 0, newTransaction(), mContext, this).execute(0);

        hasOrderDatas.setValue(okOrder);
        updateCartStatus();//recalculate status
    }
    public void deleteOrder(Order order) {
        deleteItem(order.credit_product_id);
    }

    /**
     * Zeroes the counters and fees but leaves the order list and the stored response untouched.
     */
    public void clearItem() {
        ordersItem.postValue(0);
        ordersItem.setValue(0);
        ordersAllPrice.setValue(0.0f);
        orderFee.setValue(0.0f);
        orderDFee.setValue(0.0f);
    }

    /**
     * Setting null means observers that attach later receive null instead of the previous checkout
     * result.
     */
    public void resetResult() {
        resultcheckout.setValue(null);
    }

    public LiveData<List<ShopCategory>> getCategory() {
        return shopCategory;
    }

    public LiveData<ResultResponse> getError() {
        return showerror;
    }


    public LiveData<List<Order>> getOrdersData() {
        return hasOrderDatas;
    }

    public LiveData<Integer> getOrdersNumber() {
        return ordersItem;
    }

    public LiveData<Float> getOrderAllPrice() {
        return ordersAllPrice;
    }

    public LiveData<Float> getOrderDFee() {
        return orderDFee;
    }

    public LiveData<Float> getOrderFee() {
        return orderFee;
    }

    public LiveData<Bundle> getResult() {
        return resultcheckout;
    }

    public LiveData<Bundle> getResultAuthorize() {
        return resultauthorize;
    }

    public LiveData<CartUpdateResponse> getPlaceOrderResponse() {
        return resultPlaceOrder;
    }

    public LiveData<LineResponse> getLineResponse() {
        return lineResponse;
    }


    public LiveData<String[]> getSuggestData() {
        return suggestData;
    }

    /**
     * Resolves the payment method first, then checks the payable total against its limits before
     * choosing a payment path.
     */
    public void placeOrder(Fragment fragment, Activity activity, String address) {
        PaymentMethod pmethod = getCurrentPaymentmethod();

        setAddress(address);

        if (pmethod != null) {

            // A negative min or max turns the limit check off. Example: min 100, max 5000, cart 60
            // plus shipment 30 gives 90, which is outside the range and posts error 203 with both
            // limits in the message.
            int max = pmethod.max;
            int min = pmethod.min;
            float shipmentFee = orderDFee.getValue().floatValue();
            // currentSuccessResponse is non-null here, because getCurrentPaymentmethod returns
            // null when it is missing.
            float currentP = currentSuccessResponse.total_price;
            currentP = currentP + shipmentFee;

            if (max >= 0 && min >= 0 && !(currentP >= min && currentP <= max)) {
                ResultResponse resp = new ResultResponse();
                resp.code = 203;
                resp.msg = activity.getString(R.string.limit_payment, AppUtils.formatBaht(activity, min), AppUtils.formatBaht(activity, max));
                resp.id = "1";
                showerror.setValue(resp);
            } else if (pmethod.type.contentEquals("omise")) {
                // The omise method's second value is used as the public key, and the card screen
                // reports back to the fragment with request code 300.
                String omisePub_key = pmethod.values.get(1);
                showCreditCard(activity, fragment, omisePub_key);
            } else if (pmethod.type.contentEquals("line")) {
                // LinePayActivity reports back to the fragment with request code 2327.
                showLinePay(activity, fragment);
            } else {
                // Any other payment type places the order at once, with no card token.
                new CartUpdateTask(CardID, noteTmp, String.valueOf(getCurrentPaymentmethod().id), String.valueOf(getCurrentShipmentMethod().id), address, null, activity, this).execute(0);

            }
        }
        else{
            // When no payment method can be resolved, for example before any cart response, the
            // failure is reported as a network error.
            ResultResponse resp = new ResultResponse();
            resp.code = 203;
            resp.msg = activity.getString(R.string.MSG_NETWORK_ERROR);
            resp.id = "1";
            showerror.setValue(resp);
        }
    }

    /**
     * Sends the same order request as the direct branch of placeOrder, but with the given card
     * token.
     */
    public void placeOrderOmise(Activity activity, String address, String token) {
        new CartUpdateTask(CardID, noteTmp, String.valueOf(getCurrentPaymentmethod().id), String.valueOf(getCurrentShipmentMethod().id), address, token, activity, this).execute(0);
    }

    /**
     * Uses an empty charge URL; the overload below passes one through.
     */
    public void placeOrderLine(Activity activity, String address) {
        new PlaceOrderTask(CardID, noteTmp, String.valueOf(getCurrentPaymentmethod().id), String.valueOf(getCurrentShipmentMethod().id), address, activity, "", this).execute(0);
    }

    public void placeOrderLine(Activity activity, String address, String charge_url) {
        new PlaceOrderTask(CardID, noteTmp, String.valueOf(getCurrentPaymentmethod().id), String.valueOf(getCurrentShipmentMethod().id), address, activity, charge_url, this).execute(0);
    }



    /**
     * Fetches capabilities with the public key and, on success, opens the payment creator screen;
     * on failure the stack trace is only printed.
     */
    private void getOmiseCapability(Activity activity, Fragment fragment, String pkey) {
        Request request = new Capability.GetCapabilitiesRequestBuilder()
                .build();
        Client client = new Client(pkey);

        client.send(request, new RequestListener<Capability>() {
            @Override
            public void onRequestSucceed(Capability capability) {

                showPaymentCreatorActivity(activity, fragment, pkey, capability);

            }

            @Override
            public void onRequestFailed(Throwable throwable) {
                throwable.printStackTrace();
            }
        });


    }


    private void showCreditCard(Activity activity, Fragment fragment, String publickey) {
        Intent intent = new Intent(activity, CreditCardActivity.class);
        intent.putExtra("OmiseActivity.publicKey", publickey);
        fragment.startActivityForResult(intent, 300);

    }

    private void showLinePay(Activity activity, Fragment fragment) {
        Intent intent = new Intent(activity, LinePayActivity.class);
        int DEFAULT_REQUEST_CODE = LinePayActivity.DEFAULT_CODE;
        fragment.startActivityForResult(intent, 2327);

    }

    /**
     * Passes a fixed amount of 150000 and currency "thb" along with the key and capability, and
     * reports back with request code 300.
     */
    private void showPaymentCreatorActivity(Activity activity, Fragment fragment, String publickey, Capability capability) {
        long amount = 150000L;
        String currency = "thb";

        Intent intent = new Intent(activity, PaymentCreatorActivity.class);
        intent.putExtra("OmiseActivity.publicKey", publickey);
        intent.putExtra("OmiseActivity.amount", amount);
        intent.putExtra("OmiseActivity.currency", currency);
        intent.putExtra("OmiseActivity.capability", capability);
        fragment.startActivityForResult(intent, 300);
    }

    public String getCardID() {
        return CardID;
    }


    public void updateOrder(Context context) {
        // The first call creates a five-thread executor that later calls reuse. Pages hold 10
        // orders without placeholders, and nothing is built when CardName is null.
        if (executor == null) executor = Executors.newFixedThreadPool(5);

        if (CardName != null) {
            mFactory = new OrderDataSourceFactory(context, this.CardID, CardName);
            PagedList.Config config = (new PagedList.Config.Builder()).setEnablePlaceholders(false).setInitialLoadSizeHint(10).setPageSize(10).build();
            mOrder = (new LivePagedListBuilder<>(mFactory, config)).setFetchExecutor(executor).build();
        }

    }
    OrderDataSourceFactory mFactory;
    /**
     * Returns null until updateOrder has built a factory, which happens only with a non-null
     * CardName.
     */
    public MutableLiveData<NetworkState> getNetworkstate() {
        if(mFactory!=null){
            return mFactory.getNetworkState();
        }
        else{
            return null;
        }
    }
    /**
     * Does nothing until updateOrder has built a factory.
     */
    public void refreshOrders() {
        if(mFactory!=null){
                  mFactory.refresh();
         }

    }



    /**
     * The fetched cart arrives in onGetCartFinish, which adopts its updated time before applying
     * it, so this fetch is accepted whatever edits were sent before it.
     */
    public void updateCart() {
        new GetCartTask(CardID, mContext, this).execute(0);
    }


    /**
     * Passes the URI under the key "CardID" to AuthorizationCheckTask, with this object as the
     * callback.
     */
    public void authorizeUri(Activity qq, String uriQR) {
        Bundle bundle = new Bundle();
        bundle.putString("CardID", uriQR);
        new AuthorizationCheckTask(qq, this).execute(bundle);
    }

    /**
     * Sends the transaction code through the same task and key as authorizeUri.
     */
    public void checkLinePayResult(Activity activity, String transactionCode) {
        Bundle bundle = new Bundle();
        bundle.putString("CardID", transactionCode);
        new AuthorizationCheckTask(activity, this).execute(bundle);
    }

    /**
     * Parses payment_method as an id and returns the method with that id. With no match, or when
     * parsing fails, it returns the first active method. Example: "7" with no method 7 falls back
     * to the first active one. The fallback is not written back, and null results from no
     * response, no active method or any other exception.
     */
    public PaymentMethod getCurrentPaymentmethod() {
        try {
            if (currentSuccessResponse != null) {
                try {
                    int currentPaymentId = Integer.valueOf(currentSuccessResponse.payment_method);
                    for (PaymentMethod pm : currentSuccessResponse.paymentMethods) {
                        if (pm.id == currentPaymentId) {
                            return pm;
                        }
                    }
                    for (PaymentMethod pm : currentSuccessResponse.paymentMethods) {
                        if (pm.isActive) {
                            return pm;
                        }
                    }
                } catch (Exception parse_positive_number_ex) {
                    for (PaymentMethod pm : currentSuccessResponse.paymentMethods) {
                        if (pm.isActive) {
                            return pm;
                        }
                    }
                }
            }


        } catch (Exception c_ex) {

        }
        return null;
    }

    /**
     * Returns null until a cart response has been accepted or set.
     */
    public List<PaymentMethod> getListPaymentmethod() {
        if (currentSuccessResponse != null) {
            return currentSuccessResponse.paymentMethods;
        } else
            return null;
    }

    /**
     * Returns null until a cart response has been accepted or set.
     */
    public List<ShipmentMethod> getListShipmentmethod() {
        if (currentSuccessResponse != null)
            return currentSuccessResponse.shipmentMethods;
        else
            return null;
    }

    /**
     * Replaces the stored response without the timestamp check or the LiveData updates that
     * updateCartStatus(results) performs.
     */
    public void setCurrentSuccessResponse(CartUpdateResponse response) {
        currentSuccessResponse = response;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }


    public String getCurrentNote() {
        return noteTmp;
    }

    /**
     * commit writes synchronously on the calling thread, and the key matches the one init reads.
     */
    public void setCurrentNote(String tmp) {
        noteTmp = tmp;
        String noteKey = "Note_" + CardID;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = p.edit();
        edit.putString(noteKey, tmp);
        edit.commit();
    }

    /**
     * Ignored when no response is stored.
     */
    public void setCurrentPaymentmethod(int id) {
        if (currentSuccessResponse != null) {
            currentSuccessResponse.payment_method = String.valueOf(id);
        }
    }

    /**
     * Same lookup as for payment, except that a fallback choice is written into shipment_method so
     * later calls and orders use it. Example: "x" fails to parse, the first active method with id
     * 3 is picked, and "3" is stored.
     */
    public ShipmentMethod getCurrentShipmentMethod() {
        try {
            if (currentSuccessResponse != null) {
                try {
                    int currentShipmentId = Integer.valueOf(currentSuccessResponse.shipment_method);
                    for (ShipmentMethod pm : currentSuccessResponse.shipmentMethods) {
                        if (pm.id == currentShipmentId) {
                            return pm;
                        }
                    }
                    for (ShipmentMethod pm : currentSuccessResponse.shipmentMethods) {
                        if (pm.isActive) {
                            currentSuccessResponse.shipment_method = String.valueOf(pm.id);
                            return pm;
                        }
                    }
                } catch (Exception parse_positive_number_ex) {
                    for (ShipmentMethod pm : currentSuccessResponse.shipmentMethods) {
                        if (pm.isActive) {
                            currentSuccessResponse.shipment_method = String.valueOf(pm.id);
                            return pm;
                        }
                    }
                }
            }

        } catch (Exception c_ex) {

        }
        return null;
    }

    /**
     * Stores the id and then resolves it, which may fall back to an active method. Example: method
     * fee 40, shipment_fee null and total 200 give orderDFee 40, orderFee 40 and a total of 240;
     * with shipment_fee 25 they give orderFee 25 and a total of 225.
     */
    public void setCurrentShipmentmethod(int id) {
        if (currentSuccessResponse != null) {
            currentSuccessResponse.shipment_method = String.valueOf(id);
            ShipmentMethod smethod = getCurrentShipmentMethod();
            float price = 0.0f;
            if (smethod != null) {
                price = (float) smethod.fee;
            }
            orderDFee.setValue(price);

            Double sfee = currentSuccessResponse.shipment_fee;
            if (sfee != null) price = sfee.floatValue();

            ordersAllPrice.setValue(currentSuccessResponse.total_price + price);
            orderFee.setValue(price);
        }

    }

    public String getCurrency() {
        if (currentSuccessResponse != null) return currentSuccessResponse.currency;
        else
            return null;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate(Bundle values) {

    }

    /**
     * Routes task bundles by their "task" string, sending "UseCoupon" to resultcheckout and
     * "authorizationretuncheck" to resultauthorize; any other task is ignored.
     */
    @Override
    public void onPostExecute(Bundle result) {
        String task = result.getString("task");
        boolean status = result.getBoolean("status");

        if (task.contentEquals("UseCoupon")) {
            resultcheckout.setValue(result);
        } else if (task.contentEquals("authorizationretuncheck")) {
            resultauthorize.setValue(result);
        }


    }

    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onAllFinished() {

    }

    /**
     * A failed shop load leaves the category list unchanged.
     */
    @Override
    public void onShopFinished(boolean status, String showerror, List<ShopCategory> mshoplist) {
        if (status) {
            shopCategory.setValue(mshoplist);
        }
    }

    /**
     * Adopting results.updated first makes the timestamp check in updateCartStatus pass for this
     * response, and later local edits count up from that time.
     */
    @Override
    public void onGetCartFinish(CartUpdateResponse results) {
        Log.d("mymy", "dd");
        mTransactionTime = results.updated;
        updateCartStatus(results);
    }

    /**
     * Applied only when its updated time is at least the latest timestamp sent, so an answer to an
     * older edit cannot overwrite newer local changes.
     */
    @Override
    public void onUpdateCartFinish(CartUpdateResponse results) {
        Log.d("mymy", "dd");
        updateCartStatus(results);
    }

    /**
     * Success goes to resultPlaceOrder. Code 288 becomes an error carrying authorize_uri and
     * return_uri in a bundle, code 123 is reported as 203 "network problem", and any other code
     * passes through with its message.
     */
    @Override
    public void onPlaceorderFinish(CartUpdateResponse results) {
        if (results.status) {
            resultPlaceOrder.setValue(results);
        } else {
            if (results.code == 288) {
                ResultResponse resp = new ResultResponse();
                resp.code = results.code;
                resp.msg = results.msg;
                resp.id = "1";
                Bundle bn = new Bundle();
                bn.putString("authorize_uri", results.authorize_uri);
                bn.putString("return_uri", results.return_uri);
                resp.data = bn;
                showerror.setValue(resp);
            } else if (results.code == 123) {
                ResultResponse resp = new ResultResponse();
                resp.code = 203;
                resp.msg = "network problem";
                resp.id = "1";
                showerror.setValue(resp);
            } else {
                ResultResponse resp = new ResultResponse();
                resp.code = results.code;
                resp.msg = results.msg;
                resp.id = "1";
                showerror.setValue(resp);
            }

        }
    }

    /**
     * Only code 200 counts as success; every other code becomes an error with id "1".
     */
    @Override
    public void onPlaceorderFinish(LineResponse results) {
        if (results.code == 200) {
            lineResponse.setValue(results);
        } else {
            ResultResponse resp = new ResultResponse();
            resp.code = results.code;
            resp.msg = results.msg;
            resp.id = "1";
            showerror.setValue(resp);
        }
    }

    /**
     * Failed responses are posted as errors with id "0". Successful responses older than
     * mTransactionTime are dropped without notice; otherwise the response replaces the stored one
     * and the lines, currency, fees and count are republished.
     */
    public void updateCartStatus(CartUpdateResponse results) {

        if (results.status) {
            if (results.updated >= mTransactionTime) {
                currentSuccessResponse = results;
                List<Order> orderDatas = new ArrayList<>();
                if (results.orders != null)
                    for (Order o : results.orders) {
                        orderDatas.add(o);
                        int n = o.numorder;


                    }
                this.currency = results.currency;
                hasOrderDatas.setValue(orderDatas);

                // Resolving the shipment method may write a fallback id into the new response.
                ShipmentMethod smethod = getCurrentShipmentMethod();
                float price = 0.0f;
                if (smethod != null) {
                    price = (float) smethod.fee;
                }
                orderDFee.setValue(price);

                Double sfee = currentSuccessResponse.shipment_fee;
                if (sfee != null) price = sfee.floatValue();

                // The published total here is total_price alone, while setCurrentShipmentmethod
                // publishes the total plus the fee.
                ordersAllPrice.setValue(results.total_price);
                orderFee.setValue(price);
                ordersItem.setValue(orderDatas.size());
            }
        } else {
            ResultResponse resp = new ResultResponse();
            resp.msg = results.msg;
            resp.code = results.code;
            resp.id = "0";
            showerror.setValue(resp);
        }
    }

    /**
     * Setting null means observers that attach later do not receive the previous authorization
     * result.
     */
    public void resetAuthorize() {
        resultauthorize.setValue(null);
    }

    public void resetPlaceOrderResponse() {
        resultPlaceOrder.setValue(null);
    }

    /**
     * Posts a response with code -2 and no message in place of the last error, so observers
     * attaching later receive this instead of the old error.
     */
    public void resetError() {
        ResultResponse resp = new ResultResponse();
        resp.code = -2;
        showerror.setValue(resp);
    }
}
