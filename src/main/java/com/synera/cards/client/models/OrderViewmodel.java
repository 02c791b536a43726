/*
 * Keeps the shopping cart and the paged product list for one card and exposes them to the UI as
 * LiveData. init must be called first: it sets the card, the context and the static instance,
 * loads the saved note and search history, and builds the paged list. Local edits change the cart
 * list at once, recompute totals, and send the new absolute quantity to the server with a
 * transaction stamp from newTransaction. Server replies come back through the listener callbacks
 * and are applied by updateCartStatus(CartUpdateResponse), which drops replies stamped earlier
 * than the latest local edit. Keyword and category changes rebuild the paged list through
 * OrderDataSourceFactory.
 */
package com.synera.cards.client.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import datasource.OrderDataSourceFactory;

import app.task.BaseBundleTask;
import app.task.CartUpdateTask;
import app.task.CheckOrderTask;
import app.task.GetCartTask;
import app.task.LoadShopTask;
import app.task.UpdateCartTask;
import app.task.UseCouponTask;

import app.cards.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class OrderViewmodel extends ViewModel  implements BaseBundleTask.TaskCallback<Bundle>,LoadShopTask.ShopListener, GetCartTask.CartListener, UpdateCartTask.UpdateCartListener, CartUpdateTask.CartUpdateListener {
    private String CardID;
    private String CardName;
    private Context mContext;
    /**
     * Set by init and returned by getInstance; it is null until init runs, and the most recent
     * init wins.
     */
    public static OrderViewmodel instance;
    /**
     * Null until init, reloadOrderList or updateOrder builds it; setKeyword and setShopCategory
     * call removeObservers on it, so they must run after init.
     */
    private LiveData<PagedList<Order>> mOrder;
    private String keyword = null;
    private String category_id=null;
    /**
     * Current cart lines; the local edit methods change the Order objects in this list in place
     * before publishing a new list.
     */
    private MutableLiveData<List<Order>> hasOrderDatas = new MutableLiveData<>();
    private MutableLiveData<Integer> ordersItem = new MutableLiveData<>();
    private MutableLiveData<Integer> ordersAllPrice = new MutableLiveData<>();

    private MutableLiveData<Bundle> resultcheckout = new MutableLiveData<>();
    private MutableLiveData<CartUpdateResponse> resultPlaceOrder = new MutableLiveData<>();
    private MutableLiveData<List<ShopCategory>> shopCategory = new MutableLiveData<>();
    private MutableLiveData<String[]> suggestData = new MutableLiveData<>();
    private MutableLiveData<ResultResponse> showerror = new MutableLiveData<>();

    private String currency="";

    private GetCartTask.CartListener mcartcallback;
    private CartUpdateResponse currentSuccessResponse;

    private String noteTmp;

    /**
     * Seconds; the stamp of the latest local edit, or the server's updated value taken in
     * onGetCartFinish.
     */
    private long mTransactionTime;

    private Executor executor;

    OrderDataSourceFactory mFactory;

    public static OrderViewmodel getInstance() {
        return instance;
    }
    // Returns a strictly increasing transaction time in seconds
    private long newTransaction(){
        // Example: with mTransactionTime at 1000 and the clock at 1000, this returns 1001 and a
        // second call in the same second returns 1002; once the clock passes the stored value, the
        // stamp jumps to the clock.
        long now = System.currentTimeMillis()/1000;
        if(mTransactionTime >=now){
            mTransactionTime++;
        }else{
            mTransactionTime = System.currentTimeMillis()/1000;
        }

        return mTransactionTime;
    }
    public void addOrder(Order order){
        boolean isFind = false;
        int newNum = 0;
        List<Order> tmpData = hasOrderDatas.getValue();
        List<Order> newData = new ArrayList<>();

        if(tmpData!=null){
            for(Order od:tmpData){

                // The loop does not break, so every line with this product id is incremented and
                // newNum takes the last one's count.
                if(od.credit_product_id.contentEquals(order.credit_product_id)){
                   isFind = true;
                   od.numorder++;
                   newNum = od.numorder;
                }
                newData.add(od);
            }
        }
        if(!isFind){
            // A new product is added as the caller's own Order object, with its quantity set to 1.
            order.numorder = 1;
            newNum = 1;
            newData.add(order);
        }
        // Sends the absolute quantity, not a delta; the reply arrives in onUpdateCartFinish.
        UpdateCartTask updateCartTask = new UpdateCartTask(CardID, order.credit_product_id, newNum,newTransaction(), mContext, this);
        updateCartTask.execute(0);
        // setValue is synchronous, so the updateCartStatus call below reads this new list; it must
        // run on the main thread.
        hasOrderDatas.setValue(newData);
        updateCartStatus();
    }

    public void deleteItem(String ID){
        List<Order> tmpData = hasOrderDatas.getValue();
        List<Order> newData = new ArrayList<>();

        if(tmpData!=null){
            for(Order od:tmpData){

                if(od.credit_product_id.contentEquals(ID)){
                    // A zero quantity makes updateCartStatus drop the line, and 0 is sent to the
                    // server to remove it there.
                    od.numorder=0;
                }
                newData.add(od);
            }
        }
        UpdateCartTask updateCartTask = new UpdateCartTask(CardID, ID, 0,newTransaction(), mContext, this);
        updateCartTask.execute(0);
        hasOrderDatas.setValue(newData);
        updateCartStatus();
    }
    public void deleteOrder(Order order){
        deleteItem(order.credit_product_id);
    }

    public String getCardID() {
        return CardID;
    }

    public LiveData<List<ShopCategory>> getCategory() {
        return shopCategory;
    }

    public String getCurrentNote() {
        return  noteTmp;
    }

    public PaymentMethod getCurrentPaymentmethod() {
        try{
            if(currentSuccessResponse != null){
                try{

                        // A null or non-numeric payment_method throws here and takes the fallback
                        // below; a number that matches no id returns null.
                        int type =Integer.valueOf(currentSuccessResponse.payment_method);
                        for(PaymentMethod pm:currentSuccessResponse.paymentMethods){
                            if(pm.id == type){
                                return pm;
                            }
                        }


                }catch (Exception e){
                    // Fall back to the first active method when the stored one is unusable
                    for(PaymentMethod pm:currentSuccessResponse.paymentMethods){
                        if(pm.isActive){
                            return pm;
                        }
                    }

                }

            }
        }catch (Exception ee){

        }
        return null;
    }

    public LiveData<ResultResponse> getError() {
        return showerror;
    }

    public String getKeyword() {
        return keyword;
    }

    public List<PaymentMethod> getListPaymentmethod() {
        List<PaymentMethod> rtn = null;
        if(currentSuccessResponse!=null){
            // Hands out the response's own list, so changes made by a caller show up in the cached
            // response.
            rtn = currentSuccessResponse.paymentMethods;
        }
        return rtn;
    }

    public LiveData<PagedList<Order>> getOrder() {
        return mOrder;
    }

    public LiveData<Integer> getOrderAllPrice() {
        return ordersAllPrice;
    }

    public LiveData<List<Order>> getOrdersData() {
        return hasOrderDatas;
    }

    public LiveData<Integer> getOrdersNumber() {
        return ordersItem;
    }

    public LiveData<CartUpdateResponse> getPlaceOrderResponse(){
        return resultPlaceOrder;
    }

    public LiveData<Bundle> getResult() {
        return resultcheckout;
    }

    public LiveData<String[]> getSuggestData() {
        return suggestData;
    }

    public String getUnit() {
        return currency;
    }

    public void init(Context context,String id, String name){
        ordersItem.postValue(0);
        ordersItem.setValue(0);
        ordersAllPrice.setValue(0);
        instance = this;
        CardID = id;
        mContext = context;
        CardName = name;
        mcartcallback = this;

        String key = "Note_" + id;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The note is stored per card under "Note_" plus the card id, the same key setCurrentNote
        // writes.
        noteTmp = prefs.getString(key, "");

        suggestData.setValue(AppUtils.getSearchHistory(context, id));

        // Passing null skips removeObservers, since no one observes the first paged list yet.
        reloadOrderList(null);

    }

    public void loadTry(Context context,String id, CheckOrderTask.CheckOrderListener listener){
        // Uses the stored CardID with the given id; the result goes to the passed listener, not to
        // this view model.
        CheckOrderTask task = new CheckOrderTask(context, listener, CardID, id);
        task.execute(0);
    }
    public void maxItem(String ID){
        int newNum = 0;
        List<Order> tmpData = hasOrderDatas.getValue();

        // The cart list must already be set, since there is no null check; if the id is not found,
        // 0 is sent.
        for(Order od:tmpData){

            if(od.credit_product_id.contentEquals(ID)){
                newNum = ++od.numorder;

                break;
            }

        }
        // Totals are recomputed before the request is sent, so the UI updates without waiting for
        // the server.
        updateCartStatus();
        UpdateCartTask updateCartTask = new UpdateCartTask(CardID, ID, newNum,newTransaction(), mContext, this);
        updateCartTask.execute(0);
    }


    public void minItem(String ID){
        int newNum = 0;
        List<Order> tmpData = hasOrderDatas.getValue();

        for(Order od:tmpData){

            if(od.credit_product_id.contentEquals(ID)){
                // A line already at 0 is skipped. Example: a quantity of 1 drops to 0,
                // updateCartStatus removes the line and 0 is sent.
                if(od.numorder>0){
                    od.numorder--;
                    newNum = od.numorder;

                    break;
                }
            }
        }
        updateCartStatus();
        UpdateCartTask updateCartTask = new UpdateCartTask(CardID, ID, newNum,newTransaction(), mContext, this);
        updateCartTask.execute(0);

    }


    @Override
    public void onAllFinished() {

    }

    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onGetCartFinish(CartUpdateResponse cartUpdate) {
        android.util.Log.d("mymy","dd");
        // Taking the server stamp first makes this reply pass the staleness check, and later local
        // stamps count up from the server's time.
        mTransactionTime = cartUpdate.updated;
        updateCartStatus(cartUpdate);

    }

    @Override
    public void onPlaceorderFinish(CartUpdateResponse cartUpdate) {
        if(cartUpdate.status){
            resultPlaceOrder.setValue(cartUpdate);
        }else{
            // Code 123 is shown as code 203 with a network message; id "1" marks place-order
            // errors, while cart errors use "0".
            if(cartUpdate.code == 123){
                ResultResponse error = new ResultResponse();
                error.code = 203;
                error.msg = "network problem";
                error.id = "1";
                showerror.setValue(error);
            }else{
                ResultResponse error = new ResultResponse();
                error.code = cartUpdate.code;
                error.msg = cartUpdate.msg;
                error.id = "1";
                showerror.setValue(error);
            }

        }

    }

    @Override
    public void onPostExecute(Bundle bundle) {
        String task = bundle.getString("task");
        boolean status = bundle.getBoolean("status");

        // Only coupon results are forwarded; bundles from any other task are ignored.
        if (task.contentEquals("UseCoupon")) {
            resultcheckout.setValue(bundle);
        }

    }

    @Override
    public void onPreExecute() {


    }

    @Override
    public void onProgressUpdate(Bundle bundle) {

    }

    @Override
    public void onShopFinished(boolean populate, String CardID, List<ShopCategory> listdata) {
        // When populate is false, the current category list stays as it is.
        if(populate){
            shopCategory.setValue(listdata);
        }
    }

    @Override
    public void onUpdateCartFinish(CartUpdateResponse cartUpdate) {
        android.util.Log.d("mymy","dd");
        // The stamp is not reset here, so a reply whose updated value is below the latest local
        // stamp is dropped; for example, after local stamps 1001 and 1002, a reply marked 1001 is
        // ignored.
        updateCartStatus(cartUpdate);

    }
    private LiveData<PagedList<Order>> createPageList() {
        // A new factory is made on each call, so refreshOrders always acts on the latest source;
        // null keyword or category means no filter.
        mFactory = new OrderDataSourceFactory(mContext,CardID,CardName);
        if(keyword != null){
            mFactory.setKeyword(keyword);
        }
        if(category_id != null){
            mFactory.setCategoryId(category_id);
        }

        // Pages of 10 items without placeholders, fetched on the shared executor.
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(10)
                .setPageSize(10)
                .build();
        return new LivePagedListBuilder<Integer, Order>(mFactory, config)
                .setFetchExecutor(executor).build();
    }
    public void reloadOrderList(LifecycleOwner lifecycleOwner){

        // One pool of 5 threads for page fetching is created once and reused by every reload.
        if(executor == null){
            executor = Executors.newFixedThreadPool(5);
        }

        if(lifecycleOwner!=null){
            // The old LiveData is replaced, so callers must observe getOrder() again after a
            // reload.
            mOrder.removeObservers(lifecycleOwner);
        }
        mOrder = createPageList();



    }
    public void resetError(){
        ResultResponse error = new ResultResponse();
        // -2 works as a cleared marker that observers receive like any other error value.
        error.code = -2;
        showerror.setValue(error);
    }
    public void resetPlaceOrderResponse(){
        // Null clears the last place-order result so observers can ignore it.
        resultPlaceOrder.setValue(null);
    }
    public void resetResult(){
        resultcheckout.setValue(null);
    }

    public void setCurrentNote(String tmp) {
        noteTmp = tmp;
        Context context = mContext;
        String key = "Note_" + CardID;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString(key, tmp);
        // commit writes to disk synchronously on the calling thread.
        editor.commit();
    }

    public void setCurrentPaymentmethod(int type) {
        if(currentSuccessResponse!= null){
            // Changes only the cached response, which getCurrentPaymentmethod reads; before the
            // first successful reply this does nothing.
            currentSuccessResponse.payment_method = String.valueOf(type);
        }

    }
    public void setKeyword(LifecycleOwner lifecycleOwner,String keyword) {


        // Rebuilds when a set keyword changes to any other non-null one, including empty; an empty
        // keyword reloads but is not added to history.
        if (this.keyword != null && keyword != null && !this.keyword.contentEquals(keyword)) {
            this.keyword = keyword;
            mOrder.removeObservers(lifecycleOwner);
            mOrder = createPageList();
            if(mContext!=null && !keyword.isEmpty()){
                AppUtils.addSearchHistory(mContext, CardID, keyword);
                suggestData.setValue(AppUtils.getSearchHistory(mContext, CardID));
            }
        } else if(this.keyword == null && keyword!=null&&!keyword.isEmpty()){
            this.keyword = keyword;


            mOrder.removeObservers(lifecycleOwner);
            mOrder = createPageList();

            AppUtils.addSearchHistory(mContext, CardID, keyword);
            suggestData.setValue(AppUtils.getSearchHistory(mContext, CardID));
        }

    }
    public void setShopCategory(LifecycleOwner lifecycleOwner,String category_id) {
        // Always rebuilds, even for the same id; null removes the category filter.
        this.category_id = category_id;
        mOrder.removeObservers(lifecycleOwner);
        mOrder = createPageList();
    }

    public void refreshOrders(){
        if (mFactory != null) {
            // Reloads the current data source without replacing the LiveData, so observers stay
            // attached.
            mFactory.refresh();
        }
    }
    public void updateCart(){

        GetCartTask getCartTask = new GetCartTask(CardID, mContext, this);
        // The reply arrives in onGetCartFinish.
        getCartTask.execute(0);

    }
    // Recomputes totals and drops items whose quantity reached zero
    public void updateCartStatus(){
        float allPrice = 0;
        List<Order> tmpData = hasOrderDatas.getValue();
        List<Order> newData = new ArrayList<>();
        // The cart list must already be set, since a null value would throw here.
        for(Order order:tmpData){

            // Zero-quantity lines add nothing to the sum. Example: 2 × 1.25 plus 1 × 3.4 gives
            // 5.9, which rounds to 6.
            allPrice += order.numorder*order.product_price;
            if(order.numorder>0){
                newData.add(order);
            }
        }

        hasOrderDatas.setValue(newData);
        ordersAllPrice.setValue(Math.round(allPrice));
        ordersItem.setValue(newData.size());
    }

    public void updateCategory() {
        // The categories arrive in onShopFinished.
        LoadShopTask loadShopTask = new LoadShopTask(mContext, this, CardID);
        loadShopTask.execute(0);
    }
public String getCreditName(){
    return "";
}
public String getCDID(){
    return "";
}
public String getOrderQR(){
    return "";
}
    public void updateOrder(Context context) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(5);
        }
        if (CardName != null) {
            // Unlike createPageList, this uses the given context, applies no keyword or category,
            // removes no observers and does nothing when CardName is null.
            mFactory = new OrderDataSourceFactory(context, CardID, CardName);
            PagedList.Config config = new PagedList.Config.Builder()
                    .setEnablePlaceholders(false)
                    .setInitialLoadSizeHint(10)
                    .setPageSize(10)
                    .build();
            mOrder = (new LivePagedListBuilder<Integer, Order>(mFactory, config))
                    .setFetchExecutor(executor)
                    .build();
        }
    }
    public void usecoupon(){
        UseCouponTask task = new UseCouponTask(mContext,this);


        Bundle param = new Bundle();
        // The coupon code comes from getOrderQR; the result arrives in onPostExecute under task
        // "UseCoupon" and is published to resultcheckout.
        param.putString("code", getOrderQR());
        task.execute(param);
    }

    // Applies a server cart response unless it is older than the latest local change
    public void updateCartStatus(CartUpdateResponse cartUpdate) {
        if(cartUpdate.status){
            // A reply with the same stamp as the latest local edit is still applied.
            if(cartUpdate.updated< mTransactionTime){
                return;
            }

            currentSuccessResponse = cartUpdate;
            List<Order> newData = new ArrayList<>();
            if(cartUpdate.orders!= null){
                for(Order order:cartUpdate.orders){
                    // On success the server list replaces the whole local cart.
                    newData.add(order);
                }
            }

            currency = cartUpdate.currency;
            hasOrderDatas.setValue(newData);
            // The total comes from the server's total_price, not from the local sum.
            ordersAllPrice.setValue(Math.round(cartUpdate.total_price));
            ordersItem.setValue(newData.size());
        }else{
            ResultResponse error = new ResultResponse();
            error.msg = cartUpdate.msg;
            error.code = cartUpdate.code;
            error.id = "0";
            showerror.setValue(error);
        }


    }

}
