package datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.PageKeyedDataSource;

import com.synera.cards.client.models.NetworkState;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.cards.CardApiClient;
import app.config.ApiConfig;

/**
 * Pages the shop products of one card by offset: with a keyword ("#hot", "#recommended" or a
 * search text) or a category id from /v2_get_credit_products, with neither the products for you
 * (/v2_get_products_foryou).
 */
public class OrderDataSourceFactory extends DataSource.Factory<Integer, Order> {
    private final Context context;
    private final String cardId;
    private final String cardName;
    private String keyword;
    private String categoryId;
    private final MutableLiveData<NetworkState> networkState = new MutableLiveData<>();
    private DataSource<Integer, Order> current;

    public OrderDataSourceFactory(Context context, String cardId, String cardName) {
        this.context = context.getApplicationContext();
        this.cardId = cardId;
        this.cardName = cardName;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public MutableLiveData<NetworkState> getNetworkState() {
        return networkState;
    }

    /**
     * Drops the loaded pages; the paged list then loads again from the first page.
     */
    public void refresh() {
        if (current != null) {
            current.invalidate();
        }
    }

    @NonNull
    @Override
    public DataSource<Integer, Order> create() {
        current = new OrderDataSource();
        return current;
    }

    private class OrderDataSource extends PageKeyedDataSource<Integer, Order> {

        private Response<ArrayList<Order>> fetch(int offset) {
            networkState.postValue(new NetworkState(Status.RUNNING, null));
            CardApiClient api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
            Response<ArrayList<Order>> response;
            if (keyword == null && categoryId == null) {
                response = api.getProductsForYou(cardId, offset);
            } else {
                response = api.fetchCreditProducts(cardId, "", true, offset, keyword, categoryId);
            }
            if (response.status) {
                networkState.postValue(new NetworkState(Status.SUCCESS, null));
            } else {
                networkState.postValue(new NetworkState(Status.FAILED, response.msg));
            }
            return response;
        }

        private List<Order> items(Response<ArrayList<Order>> response) {
            if (!response.status || response.data == null) {
                return Collections.emptyList();
            }
            return response.data;
        }

        private Integer nextKey(int offset, Response<ArrayList<Order>> response, int count) {
            int next = offset + count;
            if (count == 0 || (response.size > 0 && next >= response.size)) {
                return null;
            }
            return next;
        }

        @Override
        public void loadInitial(@NonNull LoadInitialParams<Integer> params, @NonNull LoadInitialCallback<Integer, Order> callback) {
            Response<ArrayList<Order>> response = fetch(0);
            List<Order> list = items(response);
            callback.onResult(list, null, nextKey(0, response, list.size()));
        }

        @Override
        public void loadBefore(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, Order> callback) {
        }

        @Override
        public void loadAfter(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, Order> callback) {
            Response<ArrayList<Order>> response = fetch(params.key);
            List<Order> list = items(response);
            callback.onResult(list, nextKey(params.key, response, list.size()));
        }
    }
}
