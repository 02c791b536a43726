/*
 * Holds one paged Order list for a search, which update rebuilds with a new keyword and category.
 * Each rebuild makes a new OrderDataSourceFactory and keeps it in mFactory, and getNetworkState
 * reads the state from that factory. Both getters throw until update has run once. After each
 * update, callers must observe getOrder again, because the old LiveData is dropped.
 */
package com.synera.cards.client.models

import android.content.Context

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import datasource.OrderDataSourceFactory

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ShopSearchResultViewmodel(
    private val mCardName:String,
    private val mCardId:String,
    private val mContext:Context
): ViewModel() {

    private lateinit var mOrder:LiveData<PagedList<Order>>
    /**
     * Always the factory behind the current mOrder, because createPageList replaces it on every
     * rebuild.
     */
    private lateinit var mFactory:OrderDataSourceFactory

    private val executor : ExecutorService = Executors.newFixedThreadPool(5)

    private fun createPageList(
        context: Context,
        type: String?,
        orderbyColumn: String?
    ): LiveData<PagedList<Order>> {

        // Assigning the field here, not a local, is what lets getNetworkState follow the newest
        // search.
        mFactory = OrderDataSourceFactory(
            context,
            mCardId,
            mCardName
        )
        if(type != null){
            mFactory.setKeyword(type)
        }
        if(orderbyColumn != null){
            mFactory.setCategoryId(orderbyColumn)
        }
        val config = PagedList.Config.Builder()
                                  .setEnablePlaceholders(false)
                                  .setInitialLoadSizeHint(10)
                                  .setPageSize(10)
                                  .build()
        return LivePagedListBuilder(mFactory,config)
                                      .setFetchExecutor(executor)
                                      .build()
    }
    /**
     * Returns the state object of the current factory only. After update, it is a different
     * object, so observers of the old one see no further changes.
     */
    fun getNetworkState():MutableLiveData<NetworkState>{
       return mFactory.getNetworkState()
    }

    fun getOrder():LiveData<PagedList<Order>>{
        return mOrder
    }

    /**
     * For example, update(owner, ctx, "#hot", null) removes the owner's observers from the
     * previous list and then builds a hot-filtered list.
     */
    fun update(lifecycleOwner: LifecycleOwner,mContext:Context,type: String?, orderbyColumn: String?){
        // Guards the first call, when mOrder is still unset and reading it would throw.
        if(this::mOrder.isInitialized){
            mOrder.removeObservers(lifecycleOwner)
        }
        mOrder = createPageList(mContext,type,orderbyColumn)
    }

    /**
     * Stops the shared pool when the ViewModel is cleared, so no list can fetch after that.
     */
    override fun onCleared() {
        super.onCleared()
        executor.shutdown()
    }
}
