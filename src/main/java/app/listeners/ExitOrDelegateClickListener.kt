/*
 * Routes a click by routingKey. Key 0 finishes the target as a BookingJoinStatusActivity, and any
 * other key hands it to ShopHomeFragment.onAllSearchClick. A mismatched target throws
 * ClassCastException.
 */
package app.listeners

import android.view.View
import app.feed.ShopHomeFragment
import com.synera.cards.client.BookingJoinStatusActivity

class ExitOrDelegateClickListener(
        private val target: Any,
        private val routingKey: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (routingKey) {
            0 -> (target as BookingJoinStatusActivity).finish()
            else -> ShopHomeFragment.onAllSearchClick(target as ShopHomeFragment, v)
        }
    }
}
