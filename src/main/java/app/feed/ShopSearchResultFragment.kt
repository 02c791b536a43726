/*
 * Lists the shop categories of one card and opens a ShopSearch screen for a chosen category; the
 * card id comes from the ARG_CARDID fragment argument. In onCreateView, a ShopCategoryViewmodel
 * scoped to this fragment is initialised with the card id, and its category data is observed for
 * the lifetime of the view. Swipe-to-refresh calls init again. The static helpers read lateinit
 * fields, so they may run only after onAttach and onCreateView have set them.
 */
package app.feed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.ShopCategoryAdapter
import com.synera.cards.client.models.ShopCategory
import com.synera.cards.client.models.ShopCategoryViewmodel
import com.synera.cards.client.newhome.ShopSearch
import com.synera.cards.yaowarat.R
import java.util.LinkedHashMap

class ShopSearchResultFragment : BaseFragment() {

    private lateinit var mCardId: String
    private lateinit var mShopAdapter: ShopCategoryAdapter
    private lateinit var mList: RecyclerView
    private lateinit var mViewModel: ShopCategoryViewmodel
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var empty: View
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    companion object {

        @JvmStatic
        fun openShopSearch(fragment: ShopSearchResultFragment, category: ShopCategory) {
            val intent = Intent(fragment.context, ShopSearch::class.java)
            intent.putExtra("card_arg", fragment.mCardId)
            intent.putExtra("catname_arg", category.name)
            intent.putExtra("catid_arg", category.id)
            fragment.startActivity(intent)
        }

        @JvmStatic
        fun showCategories(fragment: ShopSearchResultFragment, list: MutableList<ShopCategory>?) {
            if (!list.isNullOrEmpty())
            {
                fragment.empty.visibility = View.GONE
                fragment.mList.visibility = View.VISIBLE
                fragment.mShopAdapter.setCategories(list!!)
                if (fragment.swipe.isRefreshing)
                {
                    fragment.swipe.isRefreshing = false
                }
            }else{
                fragment.empty.visibility = View.VISIBLE
                fragment.mList.visibility = View.GONE
                fragment.swipe.isRefreshing = false
            }
        }
        @JvmStatic
        fun reloadCategories(fragment: ShopSearchResultFragment) {
            fragment.mViewModel.init(fragment.context, fragment.mCardId)
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Read in onAttach so the id is set before onCreateView uses it. A missing arguments
        // bundle, or a missing or non-string ARG_CARDID value, throws here.
        mCardId = requireArguments().get("ARG_CARDID") as String
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_shop_search_result, container, false)
        empty = root.findViewById(R.id.empty)
        with(root.findViewById<TextView>(R.id.nocontent_text)) {
            setText(R.string.no_category)
        }
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        swipe = root.findViewById(R.id.swipe_container)
        swipe.setColorSchemeColors(resources.getColor(R.color.accent))
        swipe.setOnRefreshListener{
            reloadCategories(this@ShopSearchResultFragment)
        }
        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance
        // comes back when the view is recreated, and init still runs on every onCreateView.
        mViewModel = ViewModelProvider(this).get(ShopCategoryViewmodel::class.java)
        val context = this@ShopSearchResultFragment.context
        mViewModel.init(context, mCardId)
        mShopAdapter = ShopCategoryAdapter(context, ShopCategoryClickListener(this))
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // recreated view does not add a second one.
        mViewModel.getCategory().observe(viewLifecycleOwner, ChangeObserver(this, 0))
        mList = root.findViewById(R.id.list)
        mList.setLayoutManager(layoutManager);
        mList.setAdapter(mShopAdapter);
        // Converts 8 dp to pixels, truncated by toInt. For example, a density of 2.625 gives 21
        // px, and 1.5 gives 12 px.
        var margin = (8 * resources.displayMetrics.density).toInt()
        mList.addItemDecoration(ItemSpacingDecoration(margin))
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

}
