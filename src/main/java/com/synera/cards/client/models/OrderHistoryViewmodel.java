/*
 * Loads a card's order history and single orders in the background and publishes the results
 * through LiveData. init must run first: it stores the card id that every later task uses and
 * registers this object as the static instance. Each load, detail fetch or reorder runs on the
 * thread-pool executor, and the task calls back into one of the three finish methods. These route
 * success to their own LiveData and failure to a shared error LiveData with code 123. The reset
 * methods push neutral values so observers can clear a shown reorder result or error.
 */
package com.synera.cards.client.models;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.task.GetOrderTask;
import app.task.LoadOrderTask;
import app.task.OrderActionCallback;
import app.task.ReorderTask;

import java.util.List;

public class OrderHistoryViewmodel extends ViewModel
        implements LoadOrderTask.LoadOrderListener, GetOrderTask.OrderListener, OrderActionCallback {
    private MutableLiveData<List<CartOrder>> orderlist;
    private MutableLiveData<CartUpdateResponse> orderdetails;
    private static OrderHistoryViewmodel instance;
    private String CardID;
    private MutableLiveData<CartUpdateResponse> reorder;
    private MutableLiveData<ResultResponse> showerror;
    /**
     * Set by LoadOrderWithId so reloadOrder can refetch the same order without an id argument;
     * null until then.
     */
    public String OrderID=null;
    public OrderHistoryViewmodel() {
        orderlist = new MutableLiveData<>();
        orderdetails = new MutableLiveData<>();
        showerror=new MutableLiveData<>();
        reorder=new MutableLiveData<>();

    }

public LiveData<CartUpdateResponse> getReorder() {
        return reorder;
    }

    public void init(Context context, String CardID){
        this.CardID=CardID;
        // The instance is set here, not in the constructor, so getInstance returns null until init
        // has run.
        instance=this;
        // THREAD_POOL_EXECUTOR lets this load run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        new LoadOrderTask(CardID, context,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
    }
    public static OrderHistoryViewmodel getInstance(){
        return instance;
    }
    public String getCardID() {
        return CardID;
    }


    public LiveData<ResultResponse> getError() {
        return showerror;
    }

    public LiveData<CartUpdateResponse> getOrderDetails() {
        return orderdetails;
    }

    public LiveData<List<CartOrder>> getOrderHistory() {
        return orderlist;
    }
    public void reorder(Context context, String id){
        new ReorderTask(context,id,CardID,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
    }

    /**
     * Replaces the last reorder result with one whose status is false, so an observer that acts on
     * status true finds nothing to do.
     */
    public void resetReorder(){
        CartUpdateResponse response=new CartUpdateResponse();
        response.status=false;
        reorder.setValue(response);
    }
    public void resetError(){
        ResultResponse response=new ResultResponse();
        // -2 marks a cleared error, distinct from the 123 used for failures below.
        response.code=-2;
        showerror.setValue(response);
    }
    public void refresh(Context context){
        new LoadOrderTask(CardID, context,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
    }
    public void reloadOrderHistory(Context context){
        new LoadOrderTask(CardID, context,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
    }
    public void LoadOrderWithId(String id,Context context){
        OrderID=id;
        new GetOrderTask(CardID, id, context,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
    }
    public void reloadOrder(Context context){
        // Uses "false" as the default action string.
        reloadOrder(context, "false");
    }
    public void reloadOrder(Context context,String action){
        // With a null context no task starts and the call does nothing.
        if(context!=null)
        new GetOrderTask(CardID, OrderID,context, action,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
    }
    @Override
    public void onLoadOrderFinish(Response<List<CartOrder>> result) {
        // The list reaches observers only on success; on failure the message goes to showerror
        // with code 123 and the list keeps its old value.
        if(result.status)
            orderlist.setValue(result.data);
        else{
            ResultResponse response=new ResultResponse();
            response.msg=result.msg;
            response.code=123;
            showerror.setValue(response);
        }
    }

    @Override
    public void onGetOrderFinish(CartUpdateResponse result) {
        if(result.status)
            orderdetails.setValue(result);
        else{

            ResultResponse response=new ResultResponse();
            response.msg=result.msg;
            response.code=123;
            showerror.setValue(response);
        }
    }

    @Override
    public void onReorderFinish(CartUpdateResponse result) {
        if(result.status)
            reorder.setValue(result);
        else{

            ResultResponse response=new ResultResponse();
            response.msg=result.msg;
            response.code=123;
            showerror.setValue(response);
        }
    }
}
