/*
 * Shows a card's product search results in a paged list and switches an overlay between loading,
 * no-results and network-error states. onAttach reads the card id and name from the arguments,
 * builds the fragment-scoped view model and starts a first query. loadOrders later replaces the
 * keyword and category and queries again. onCreateView uses the viewModel that onAttach set: it
 * restores saved search fields, builds the adapter and observes orders and network state. Item
 * taps open the detail screen, and the try action runs CheckOrderTask.
 */
package app.feed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.ProductPagedAdapter
import app.cards.AppUtils
import app.listener.CardActionListener
import app.task.CheckOrderTask
import com.synera.cards.client.LongRouteActivity
import com.synera.cards.client.OrderDetailActivity
import com.synera.cards.client.models.NetworkState
import com.synera.cards.client.models.Order
import com.synera.cards.client.models.ShopSearchResultViewmodel
import com.synera.cards.client.models.ShopSearchResultViewmodelFactory
import com.synera.cards.client.models.Status
import com.synera.cards.yaowarat.R
import java.util.ArrayList

class ShopSearchResultFragment2 : BaseFragment(), CheckOrderTask.CheckOrderListener {

	
	/**
	 * Both are set from the ARG_ bundle in onAttach and saved as "cardid"/"cardname"; loadOrders
	 * only queries once cardName is set.
	 */
	private lateinit var cardId: String
	private lateinit var cardName: String

	/**
	 * Current search terms, null until loadOrders or a state restore sets them; the retry action
	 * and reloadOrders reuse them.
	 */
	private  var keyword: String?= null
	private  var category: String?= null

	private lateinit var orderList: RecyclerView
	private var swipeRefresh: SwipeRefreshLayout? = null

	private lateinit var orderAdapter: ProductPagedAdapter
	private lateinit var viewModel: ShopSearchResultViewmodel

	private lateinit var parentView: View

	/**
	 * Stays true until the first order list reaches the onCreateView observer; until then the
	 * delayed loading overlay may appear and an empty list is not shown as no products.
	 */
	private var firstLoad: Boolean = true

	private lateinit  var emptyView: View
	private lateinit  var emptyText: TextView
	private lateinit  var emptyImage: ImageView
	private lateinit  var emptyProgress: ProgressBar
	/**
	 * EMPTY_INITIAL hides the overlay, EMPTY_LOADING shows text with a spinner, and the two
	 * failure states show text with an image; any other value changes nothing.
	 */
	private fun setEmptyState(state: Int) {
		// The views only exist once onCreateView has run
		if (::emptyView.isInitialized) {
			when(state) {
				EMPTY_INITIAL -> {
					emptyView.visibility = View.GONE
				}
				EMPTY_LOADING -> {
					emptyView.visibility = View.VISIBLE
					emptyText?.visibility = View.VISIBLE
					emptyText?.setText(R.string.loading)
					emptyImage?.visibility= View.GONE
					emptyProgress?.visibility= View.VISIBLE
				}
				EMPTY_NO_PRODUCTS -> {
					emptyView.visibility = View.VISIBLE
					emptyText?.visibility = View.VISIBLE
					emptyText?.setText(R.string.no_products)
					emptyImage?.setImageResource(R.drawable.reward_empty)
					emptyImage?.visibility = View.VISIBLE
					emptyProgress?.visibility= View.GONE
				}
				EMPTY_ERROR -> {
					emptyView.visibility = View.VISIBLE
					emptyText?.visibility = View.VISIBLE
					emptyText?.setText(R.string.MSG_NETWORK_ERROR)
					emptyImage?.setImageResource(R.drawable.reward_network_error)
					emptyImage?.visibility = View.VISIBLE
					emptyProgress?.visibility= View.GONE
				}
			}
		}
	}

	/**
	 * Saves only a non-null keyword without '#', so "#sale" is never stored; both item actions
	 * call this before leaving the list.
	 */
	fun saveSearchHistory(){
		if(::cardId.isInitialized && keyword != null && !keyword!!.contains("#")) {
			AppUtils.addSearchHistory(context, cardId, keyword)
		}

	}


	/**
	 * The terms are stored even when cardName is not yet set and nothing is queried, so a later
	 * onAttach picks them up; the view model is built here if onAttach has not done it.
	 */
	fun loadOrders(keyword: String?, category: String?) {
		this.keyword = keyword
		this.category = category
		if (::cardName.isInitialized) {
			if (!::viewModel.isInitialized) {
				val viewModelFactory = ShopSearchResultViewmodelFactory(
					cardName, cardId, requireContext()
				)
				viewModel = ViewModelProvider(this, viewModelFactory)
					.get(ShopSearchResultViewmodel::class.java)
			}
			viewModel.update(this, requireContext(), this.keyword, this.category)

			orderAdapter.notifyDataSetChanged()

			// Unlike the onCreateView observer, this one stops the swipe spinner and reports an
			// empty list as no products even on the first load.
			viewModel.getOrder().observe(viewLifecycleOwner, {
				swipeRefresh?.isRefreshing = false
				orderAdapter.submitList(it)
				if (it.size > 0) {
					setEmptyState(EMPTY_INITIAL)
				} else {
					setEmptyState(EMPTY_NO_PRODUCTS)
				}
			})

			viewModel.getNetworkState().observe(viewLifecycleOwner, NetworkStateObserver.INSTANCE)
		}
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// After two seconds the loading overlay appears only if no order list has arrived; before
		// onCreateView the guard in setEmptyState makes it a no-op.
		Handler().postDelayed({ if (firstLoad) {  setEmptyState(EMPTY_LOADING) } }, 2000)

		// Needs the arguments newInstance builds; a missing key makes the cast to String fail.
		cardId = requireArguments().get("ARG_CARDID") as String
		cardName = requireArguments().get("ARG_CARDNAME") as String

		val viewModelFactory = ShopSearchResultViewmodelFactory(
			cardName, cardId, context)
		// A fragment-scoped ViewModelProvider returns the stored view model when there is one, so
		// the factory is used only on first creation.
		viewModel = ViewModelProvider(this, viewModelFactory)
			.get(ShopSearchResultViewmodel::class.java)

		// Queries with any terms an earlier loadOrders stored; otherwise both are null.
		viewModel.update(this, context, keyword, category)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val rootView = inflater.inflate(R.layout.fragment_shop_search_result, container, false)
		parentView = rootView

		// Restored values overwrite the ones read from the arguments; a missing card id or name
		// becomes an empty string.
		savedInstanceState?.let {
			cardId = savedInstanceState.getString("cardid", "")
			cardName = savedInstanceState.getString("cardname", "")
			keyword = it.getString("keyword")
			category = it.getString("category")
		}

		val orderLayoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
		orderAdapter = ProductPagedAdapter(getContext(), object: CardActionListener {
			override fun onItemClick(product: Order) {
				saveSearchHistory()
				val intent = Intent(context, OrderDetailActivity::class.java)
				val args = Bundle()
				args.putSerializable("product", product)
				intent.putExtras(args)
				startActivityForResult(intent, 3478)
			}

			override fun onTryClick(product: Order) {
				saveSearchHistory()
				// The check result comes back through onCheckOrderFinish.
				startCreditProductTask(product.credit_product_id)
			}

		})

		// After recreation the saved terms are queried again; a fresh view relies on the onAttach
		// query.
		if (savedInstanceState != null) {
			loadOrders(keyword, category)
		}
		// Empty lists are never submitted here, so the adapter keeps its previous rows; firstLoad
		// clears after the first emission whatever its size.
		viewModel.getOrder().observe(viewLifecycleOwner, {
			if (it.size > 0) {
				orderAdapter.submitList(it)
				setEmptyState(EMPTY_INITIAL)
			} else if (!firstLoad) {
				setEmptyState(EMPTY_NO_PRODUCTS)
			}
			firstLoad = false
		})

		viewModel.getNetworkState().observe(viewLifecycleOwner, ChangeObserver(this, 1))


		orderList = rootView.findViewById(R.id.list)
		orderList.layoutManager = orderLayoutManager
		orderList.adapter = orderAdapter

		swipeRefresh = rootView.findViewById(R.id.swipe_container)
		swipeRefresh?.setColorSchemeColors(resources.getColor(R.color.accent))
		swipeRefresh?.setOnRefreshListener(ScrollRefreshListener(this))

		emptyView = rootView.findViewById(R.id.empty)
		emptyText = rootView.findViewById(R.id.nocontent_text)
		emptyImage = rootView.findViewById(R.id.nocontent_image)
		emptyProgress = rootView.findViewById(R.id.nocontent_progress)
		return rootView
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		outState.putString("keyword", keyword)
		outState.putString("category", category)
		outState.putString("cardid", cardId)
		outState.putString("cardname", cardName)
		super.onSaveInstanceState(outState)
	}

	/**
	 * Opens the long-route screen with the product, the list and the position that the task
	 * reports.
	 */
	override fun onCheckOrderFinish(
		fromWebView: Boolean, state: String,
		product: Order, productList: ArrayList<Order>?, currentPosition: Int
	) {
		val intent = Intent(context, LongRouteActivity::class.java)
		val args = Bundle()
		args.putSerializable("product", product)
		args.putSerializable("products", productList)
		args.putInt("position", currentPosition)
		intent.putExtras(args)
		startActivity(intent)
	}

	private fun startCreditProductTask(creditProductId: String) {

		CheckOrderTask(
			context,
			this,
			cardId,
			creditProductId
		).execute(INITIAL_STATE)

	}

	/**
	 * A failed load shows the error view and a RETRY snackbar, which reruns the search with the
	 * keyword and category current at the time of the tap.
	 */
	fun onNetworkStateChanged(networkState: NetworkState) {
		// Only a FAILED status changes anything; other statuses leave the overlay as it is.
		if (networkState.status == Status.FAILED) {
			setEmptyState(EMPTY_ERROR)
			AppUtils.showSnackbarWithAction(parentView, networkState.msg, "RETRY"
				, View.OnClickListener { loadOrders(keyword, category) })
		}
	}

	companion object {
		const val INITIAL_STATE = 0

		/**
		 * Static forwarders to the instance methods; this one reruns the search with the
		 * fragment's stored terms.
		 */
		@JvmStatic
		fun reloadOrders(fragment: ShopSearchResultFragment2) = fragment.loadOrders(fragment.keyword, fragment.category)

		@JvmStatic
		fun onNetworkStateChanged(fragment: ShopSearchResultFragment2, networkState: NetworkState) =
			fragment.onNetworkStateChanged(networkState)

		/**
		 * Stores the card id and name under the keys onAttach reads.
		 */
		@JvmStatic
		fun newInstance(cardName: String, cardId: String): ShopSearchResultFragment2 {
			val fragment = ShopSearchResultFragment2()
			val args = Bundle()
			args.putString("ARG_CARDID", cardId)
			args.putString("ARG_CARDNAME", cardName)
			fragment.arguments = args
			return fragment
		}

		/**
		 * The values setEmptyState accepts.
		 */
		const val EMPTY_INITIAL = 0
		const val EMPTY_LOADING = 1
		const val EMPTY_NO_PRODUCTS = 2
		const val EMPTY_ERROR = 3
	}

}
