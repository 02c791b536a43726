/*
 * Holds three paged lists of Order for one card: hot, recommended and unfiltered. Each list has
 * its own OrderDataSourceFactory, and all three load pages on a shared pool of five threads. init
 * must run before any getter, or the lateinit fields throw UninitializedPropertyAccessException.
 * onCleared shuts the pool down.
 */
package com.synera.cards.client.models

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import datasource.OrderDataSourceFactory

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ShopHomeViewmodel(
    private val mCardName:String,
    private val mCardId:String
): ViewModel() {
    private lateinit var mOrderHot:LiveData<PagedList<Order>>
    private lateinit var mOrderRecomend:LiveData<PagedList<Order>>
    private lateinit var mOrderAll:LiveData<PagedList<Order>>

    /**
     * This single pool is shared by all three lists, so their page loads compete for five threads.
     */
    private val executor : ExecutorService = Executors.newFixedThreadPool(5)

    /**
     * Builds a fresh factory on each call, so the lists never share data-source state. type goes
     * to setKeyword and orderbyColumn goes to setCategoryId, each only when non-null.
     */
    private fun createPageList(
        context: Context,
        type: String?,
        orderbyColumn: String?
    ): LiveData<PagedList<Order>> {
        val factory = OrderDataSourceFactory(
            context,
            mCardId,
            mCardName
        )
        if(type != null){
            factory.setKeyword(type)
        }
        if(orderbyColumn != null){
            factory.setCategoryId(orderbyColumn)
        }
        // Pages hold 10 items, and the first load also asks for 10. With placeholders off, the
        // list size grows only as pages arrive.
        val config = PagedList.Config.Builder()
                                  .setEnablePlaceholders(false)
                                  .setInitialLoadSizeHint(10)
                                  .setPageSize(10)
                                  .build()
        return LivePagedListBuilder(factory,config)
                                      .setFetchExecutor(executor)
                                      .build()
    }
    /**
     * "#hot" and "#recommended" are passed as keywords. The third list gets neither a keyword nor
     * a category.
     */
    fun init(mContext: Context){
        mOrderHot = createPageList(mContext,"#hot",null)
        mOrderRecomend = createPageList(mContext,"#recommended",null)
        mOrderAll = createPageList(mContext,null,null)
    }
    fun getOrderHot():LiveData<PagedList<Order>>{
        return mOrderHot
    }

    fun getOrderRecommend():LiveData<PagedList<Order>>{
        return mOrderRecomend
    }

    fun getOrderAll():LiveData<PagedList<Order>>{
        return mOrderAll
    }

    /**
     * After shutdown, running loads may finish, but the pool rejects any new fetch task.
     */
    override fun onCleared() {
        super.onCleared()
        executor.shutdown()
    }
}
