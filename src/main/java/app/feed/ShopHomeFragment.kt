/*
 * Shows one card's shop home in three order sections: hot and recommended as horizontal rows, and
 * all as a grid, each fed by a paged list from a view model. onAttach creates and initializes the
 * view model only when the host is a ShopList. onCreateView then finds the views, builds the
 * adapters and calls setupRecyclerViews, which observes the three lists for the view lifecycle.
 * Each observer submits its list to the matching adapter and stops the swipe spinner.
 * Pull-to-refresh drops those observers, re-initializes the view model and runs setupRecyclerViews
 * again. Clicking an order either runs a CheckOrderTask, which answers through onCheckOrderFinish,
 * or opens the order detail screen.
 */
package app.feed

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.SimpleProductAdapter
import app.listener.CardActionListener
import app.task.CheckOrderTask
import com.synera.cards.client.LongRouteActivity
import com.synera.cards.client.OrderDetailActivity
import com.synera.cards.client.models.Order
import com.synera.cards.client.models.ShopHomeViewmodel
import com.synera.cards.client.models.ShopHomeViewmodelFactory
import com.synera.cards.client.newhome.ShopList
import com.synera.cards.client.newhome.ShopSearch
import com.synera.cards.client.view.GridSpacingDecoration
import com.synera.cards.client.view.NestedGridLayoutManager
import com.synera.cards.yaowarat.R

class ShopHomeFragment : BaseFragment(), CheckOrderTask.CheckOrderListener {
    /**
     * Assigned in onAttach only when the host context is a ShopList; onRefresh checks that it is
     * initialized before touching it.
     */
    private lateinit var viewModel: ShopHomeViewmodel
    /**
     * Card id read from the ARG_CARDID argument in onAttach and passed to every search screen and
     * to CheckOrderTask.
     */
    private lateinit var cardId: String
    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var hotList: RecyclerView
    private lateinit var allList: RecyclerView
    private lateinit var hotMore: TextView
    private lateinit var hotLabel: TextView

    private lateinit var hotAdapter: SimpleProductAdapter
    private lateinit var allAdapter: SimpleProductAdapter

    /**
     * Created on the first setupRecyclerViews call with that call's span count; later calls remove
     * and re-add this same instance, so a refresh never stacks a second decoration on allList.
     */
    private var decoration: GridSpacingDecoration? = null

    /**
     * Opens ShopSearch for this card with the #hot keyword under the kerword_arg extra; the
     * clicked view is not read.
     */
    fun onHotSearchClick(view: View) {
        val intent = Intent(context, ShopSearch::class.java)
        intent.putExtra("card_arg", cardId)
        intent.putExtra("kerword_arg", "#hot")
        startActivity(intent)
    }

    /**
     * Observer callback for the hot list. It submits the list to hotAdapter, ends any refresh in
     * progress, then shows or hides the row, its more link and its label together, so a list of
     * size 0 collapses the whole hot section.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onHotOrdersLoaded(products: PagedList<Order>) {
        hotAdapter.submitList(products)
        if (swipeRefresh.isRefreshing)
            swipeRefresh.isRefreshing = false
        if (products.size <= 0) {
            hotList.visibility = View.GONE
            hotMore.visibility = View.GONE
            hotLabel.visibility = View.GONE
        } else {
            hotList.visibility = View.VISIBLE
            hotMore.visibility = View.VISIBLE
            hotLabel.visibility = View.VISIBLE
        }

    }

    /**
     * Observer callback for the all grid. With fewer than 10 orders, for example 6, allList is set
     * to match the parent width and wrap its content height before the list is submitted; with 10
     * or more its layout params are left unchanged. The refresh spinner is then stopped in every
     * case.
     */
    fun onAllOrdersLoaded(products: PagedList<Order>) {
        if (products.size < 10) {
            val params = allList.layoutParams
            params.width = RecyclerView.LayoutParams.MATCH_PARENT
            params.height = RecyclerView.LayoutParams.WRAP_CONTENT
            allList.layoutParams = params
        }
        allAdapter.submitList(products)
        swipeRefresh.isRefreshing = false

        if (swipeRefresh.isRefreshing)
            swipeRefresh.isRefreshing = false
    }

    /**
     * Same as the hot search, but with the #* keyword.
     */
    fun onAllSearchClick(view: View) {
        val intent = Intent(context, ShopSearch::class.java)
        intent.putExtra("card_arg", cardId)
        intent.putExtra("kerword_arg", "#*")
        startActivity(intent)
    }

    /**
     * Runs on pull-to-refresh. Removing the three observers first stops setupRecyclerViews from
     * adding a second observer to each list, which would deliver every update twice. init is then
     * called with the current context, if there is one, and the views are rebound. Nothing happens
     * if onAttach never created the view model.
     */
    fun onRefresh() {
        if (::viewModel.isInitialized) {
            viewModel.getOrderHot().removeObservers(viewLifecycleOwner)
            viewModel.getOrderRecommend().removeObservers(viewLifecycleOwner)
            viewModel.getOrderAll().removeObservers(viewLifecycleOwner)
            context?.let { viewModel.init(it) }
            setupRecyclerViews()
        }
    }

    private lateinit var recommendList: RecyclerView
    private lateinit var recommendMore: TextView
    private lateinit var recommendLabel: TextView
    private lateinit var allMore: TextView

    private lateinit var recommendAdapter: SimpleProductAdapter

    /**
     * Same as the hot search, but with the #recommended keyword.
     */
    fun onRecommendSearchClick(view: View) {
        val intent = Intent(context, ShopSearch::class.java)
        intent.putExtra("card_arg", cardId)
        intent.putExtra("kerword_arg", "#recommended")
        startActivity(intent)
    }

    /**
     * Same flow as onHotOrdersLoaded, applied to the recommended row, its more link and its label.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onRecommendOrdersLoaded(products: PagedList<Order>) {
        recommendAdapter.submitList(products)
        if (swipeRefresh.isRefreshing)
            swipeRefresh.isRefreshing = false

        if (products.size <= 0) {
            recommendList.visibility = View.GONE
            recommendMore.visibility = View.GONE
            recommendLabel.visibility = View.GONE
        } else {
            recommendList.visibility = View.VISIBLE
            recommendMore.visibility = View.VISIBLE
            recommendLabel.visibility = View.VISIBLE
        }
    }

    /**
     * Reads the card id and name from the arguments set by newInstance. It builds the view model
     * through the factory, scoped to this fragment, and initializes it with the host context.
     * Hosts other than ShopList skip all of this, leaving cardId and viewModel unassigned.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ShopList) {
            cardId = requireArguments().get("ARG_CARDID") as String
            val cardname = requireArguments().get("ARG_CARDNAME") as String
            val factory = ShopHomeViewmodelFactory(cardname, cardId)
            viewModel = ViewModelProvider(this, factory).get(ShopHomeViewmodel::class.java)
            viewModel.init(context)
        }
    }

    /**
     * One rectangle reused across scroll callbacks, so no new one is created per scroll event.
     */
    private val hitRect = Rect()

    /**
     * Handles scroll changes of the outer NestedScrollView. Nested scrolling of allList is on only
     * while no part of allMore is visible on screen. While the link is visible, the outer view
     * does the scrolling.
     */
    fun onScrollChanged(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        v.getHitRect(hitRect)
        allList.isNestedScrollingEnabled = !allMore.getLocalVisibleRect(hitRect)
    }

    /**
     * Every adapter sends item clicks to onOrderClicked. viewModel must already be set by
     * onAttach, because setupRecyclerViews at the end observes it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_shop_home, container, false)
        hotAdapter = SimpleProductAdapter(context, object : CardActionListener {
            override fun onItemClick(order: Order) {
                onOrderClicked(order)
            }

            // Try clicks in the hot row do nothing.
            override fun onTryClick(order: Order) {
            }

        })

        allAdapter = SimpleProductAdapter(context, object : CardActionListener {
            override fun onItemClick(order: Order) {
                onOrderClicked(order)
            }

            override fun onTryClick(order: Order) {
                TODO("not implemented")
            }


        })
        // Only the all grid is given a different item layout; the hot and recommended adapters are
        // not given one here.
        allAdapter.setLayoutRes(R.layout.item_orders_ng_width)

        recommendAdapter = SimpleProductAdapter(context, object : CardActionListener {
            override fun onItemClick(order: Order) {
                onOrderClicked(order)
            }

            override fun onTryClick(order: Order) {
                TODO("not implemented")
            }


        })

        hotList = rootView.findViewById(R.id.hot_list)
        recommendList = rootView.findViewById(R.id.recommended_list)
        allList = rootView.findViewById(R.id.all_list)
        hotMore = rootView.findViewById(R.id.hot_label_more)
        recommendMore = rootView.findViewById(R.id.recommended_label_more)
        allMore = rootView.findViewById(R.id.all_label_more)


        hotLabel = rootView.findViewById(R.id.hotlabel)
        recommendLabel = rootView.findViewById(R.id.recommendedlabel)
        val allLabel: TextView = rootView.findViewById(R.id.alllabel)
        swipeRefresh = rootView.findViewById(R.id.swipe_container)
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.accent))
        val nsv: NestedScrollView = rootView.findViewById(R.id.scroll)
        nsv.setOnScrollChangeListener(ScrollRefreshListener(this))
        swipeRefresh.setOnRefreshListener {
            onRefresh()
        }

        hotMore.setOnClickListener { onHotSearchClick(it) }
        recommendMore.setOnClickListener { onRecommendSearchClick(it) }
        allMore.setOnClickListener { onAllSearchClick(it) }


        setupRecyclerViews()

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Result of the CheckOrderTask started in onOrderClicked. It opens LongRouteActivity with the
     * checked order, the returned list (which may be null) and the position.
     */
    override fun onCheckOrderFinish(address: Boolean, cardId: String, product: Order, data: ArrayList<Order>?, position: Int) {
        val intent = Intent(context, LongRouteActivity::class.java)
        val mBundle = Bundle()
        mBundle.putSerializable("product", product)
        mBundle.putSerializable("products", data)
        mBundle.putInt("position", position)

        intent.putExtras(mBundle)
        startActivity(intent)
    }

    /**
     * Attaches layout managers, the grid decoration and adapters, then observes the three lists
     * for the view lifecycle. The column count comes from the screen width in dp. For example,
     * 1080 px at density 3 gives 360 dp, and (360 − 8) / 124 = 2.84, truncated to 2 columns. Each
     * row gets its own new manager because a RecyclerView cannot share a layout manager.
     */
    private fun setupRecyclerViews() {
        val horizontalManager1 = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val horizontalManager2 = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val displayMetrics = context!!.resources.displayMetrics

        val paddingDp = 8f
        val itemWidthDp = 124f
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density
        val spanCount = ((screenWidthDp - paddingDp) / itemWidthDp).toInt()

        val gridManager = NestedGridLayoutManager(context, spanCount)

        hotList.layoutManager = horizontalManager1
        recommendList.layoutManager = horizontalManager2
        if (decoration == null) {
            decoration = GridSpacingDecoration(context, spanCount, 4, true)
        } else {
            allList.removeItemDecoration(decoration!!)
        }
        allList.layoutManager = gridManager
        // The grid starts without its own nested scrolling; onScrollChanged toggles it later as
        // the outer view moves.
        allList.isNestedScrollingEnabled = false
        allList.addItemDecoration(decoration!!)

        hotList.adapter = hotAdapter
        recommendList.adapter = recommendAdapter
        allList.adapter = allAdapter

        viewModel.getOrderHot().observe(viewLifecycleOwner, Observer { onHotOrdersLoaded(it) })

        viewModel.getOrderRecommend().observe(viewLifecycleOwner, Observer { onRecommendOrdersLoaded(it) })

        viewModel.getOrderAll().observe(viewLifecycleOwner, Observer { onAllOrdersLoaded(it) })
    }

    /**
     * Orders with hasTry are first checked by a CheckOrderTask keyed by credit_product_id, whose
     * result arrives in onCheckOrderFinish. Other orders open OrderDetailActivity directly with
     * the order, started for a result under request code 3478.
     */
    fun onOrderClicked(order: Order) {
        if (order.hasTry) {
            val post = order.credit_product_id
            CheckOrderTask(context, this, cardId!!, post).execute(0)
        } else {
            val i = Intent(context, OrderDetailActivity::class.java)
            val mBundle = Bundle()
            mBundle.putSerializable("product", order)
            i.putExtras(mBundle)
            startActivityForResult(i, 3478)
        }
    }

    /**
     * Static forwarders to the instance handlers for callers that need static methods, plus the
     * factory that supplies the arguments onAttach reads.
     */
    companion object {
        @JvmStatic
        fun onHotSearchClick(fragment: ShopHomeFragment, view: View) = fragment.onHotSearchClick(view)

        @JvmStatic
        fun onRecommendSearchClick(fragment: ShopHomeFragment, view: View) = fragment.onRecommendSearchClick(view)

        @JvmStatic
        fun onAllSearchClick(fragment: ShopHomeFragment, view: View) = fragment.onAllSearchClick(view)

        @JvmStatic
        fun onHotOrdersLoaded(fragment: ShopHomeFragment, products: PagedList<Order>) = fragment.onHotOrdersLoaded(products)

        @JvmStatic
        fun onRecommendOrdersLoaded(fragment: ShopHomeFragment, products: PagedList<Order>) = fragment.onRecommendOrdersLoaded(products)

        @JvmStatic
        fun onAllOrdersLoaded(fragment: ShopHomeFragment, products: PagedList<Order>) = fragment.onAllOrdersLoaded(products)

        @JvmStatic
        fun onScrollChanged(fragment: ShopHomeFragment, v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) =
            fragment.onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY)

        /**
         * Stores the card id and name under the keys onAttach reads. Without these arguments,
         * requireArguments in onAttach throws when the host is a ShopList.
         */
        fun newInstance(cardName: String, cardId: String): ShopHomeFragment {
            val fragment = ShopHomeFragment()
            val args = Bundle()
            args.putString("ARG_CARDID", cardId)
            args.putString("ARG_CARDNAME", cardName)
            fragment.arguments = args
            return fragment
        }
    }
}
