/*
 * Loads the shop categories for one card and publishes them as LiveData. init stores the context
 * and card id, sets the static instance and starts the first load. LoadShopTask calls back into
 * onShopFinished with the result.
 */
package com.synera.cards.client.models;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import datasource.OrderDataSourceFactory;

import app.task.LoadShopTask;

import java.util.List;

public class ShopCategoryViewmodel extends ViewModel  implements LoadShopTask.ShopListener {
    public static ShopCategoryViewmodel instance;
    private Context mContext;
    private String CardID;
    private MutableLiveData<List<ShopCategory>> shopCategory = new MutableLiveData<>();

    private MutableLiveData<ResultResponse> showerror = new MutableLiveData<>();
    private CartUpdateResponse currentSuccessResponse;


    OrderDataSourceFactory mFactory;

    public static ShopCategoryViewmodel getInstance() {
        return instance;
    }

    public LiveData<List<ShopCategory>> getCategory() {
        return shopCategory;
    }

    public LiveData<ResultResponse> getError() {
        return showerror;
    }

    public List<PaymentMethod> getListPaymentmethod() {
        List<PaymentMethod> rtn = null;
        if(currentSuccessResponse !=null){
            rtn = currentSuccessResponse.paymentMethods;
        }
        return rtn;
    }

    public void init(Context context, String id){
        instance = this;
        CardID = id;
        mContext = context;
        update();

    } @Override
    public void onShopFinished(boolean populate, String CardID, List<ShopCategory> listdata) {
        // When populate is false, the previous list is kept.
        if(populate){
            shopCategory.setValue(listdata);
        }
    }

    public void resetError(){
        ResultResponse error = new ResultResponse();
        // -2 works as a cleared marker for observers of getError.
        error.code = -2;
        showerror.setValue(error);
    }
    public void update(){
        LoadShopTask loadShopTask = new LoadShopTask(mContext, this, CardID);
        // THREAD_POOL_EXECUTOR lets this load run in parallel with other AsyncTasks instead of
        // waiting in the default serial queue.
        loadShopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);

    }
}
