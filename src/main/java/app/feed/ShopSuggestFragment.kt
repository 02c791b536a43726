/*
 * Lists the saved search history for the host's card, or shows an empty-state text and image when
 * there is none. onAttach takes the host as its ShopSuggestListener. onCreateView reads the
 * history with that listener's cardId and passes the same listener to SuggestAdapter.
 */
package app.feed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SuggestAdapter
import app.cards.AppUtils
import com.synera.cards.yaowarat.R

class ShopSuggestFragment : BaseFragment() {
    lateinit var callback: ShopSuggestListener
    lateinit var orderList: RecyclerView
    lateinit var emptyText: TextView
    lateinit var emptyImage: ImageView

    /**
     * A failed cast is caught and leaves callback unassigned, yet onCreateView reads
     * callback.cardId, so the host must implement ShopSuggestListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            callback = context as ShopSuggestListener
        } catch (e: ClassCastException) {
            // host does not implement ShopSuggestListener
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_shop_suggest, container, false)
        emptyText = rootView.findViewById(R.id.nocontent_text)
        emptyImage = rootView.findViewById(R.id.nocontent_image)
        orderList = rootView.findViewById(R.id.order_list)

        // A non-empty history shows the list through a SuggestAdapter; an empty one shows only the
        // empty-state views.
        val products =
            AppUtils.getSearchHistory(context, callback.cardId)
        if (products!!.size > 0) {
            emptyText.visibility = View.GONE
            emptyImage.visibility = View.GONE
            orderList.visibility = View.VISIBLE
            orderList.layoutManager = LinearLayoutManager(context)
            orderList.adapter = SuggestAdapter(context!!, callback, products)
        } else {
            emptyText.visibility = View.VISIBLE
            emptyImage.visibility = View.VISIBLE
            orderList.visibility = View.GONE
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
