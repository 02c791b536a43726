/*
 * Ignores null responses and any code other than 200. Otherwise it starts payment through the web
 * URI when the app URI contains "sandbox", and through the app URI if not. A null activity throws
 * only on a 200 response.
 */
package app.listeners

import androidx.lifecycle.Observer
import com.synera.cards.client.LinePayActivity
import com.synera.cards.client.models.LineResponse

class LinePayResponseObserver(private val activity: LinePayActivity?) : Observer<LineResponse?> {
    override fun onChanged(res: LineResponse?) {
        val lineResponse: LineResponse = res ?: return
        if (lineResponse.code == 200) {
            // Sandbox payments open the web page instead of the app link
            if (lineResponse.payment_app_uri.contains("sandbox")) {
                activity!!.startLinePay(lineResponse.payment_web_uri)
            } else {
                activity!!.startLinePay(lineResponse.payment_app_uri)
            }
        }
    }
}
