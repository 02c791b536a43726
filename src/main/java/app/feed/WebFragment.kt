/*
 * Loads the URL from the ARG_URL argument in a WebView with JavaScript on and the app cache off,
 * next to a progress bar. The bar fills as the page loads, shows again at each page start and
 * hides when the page finishes. On a load error while the fragment is attached, it shows a bundled
 * error page and an error dialog. reload() reloads the current page and does nothing before the
 * view exists.
 */
package app.feed

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.cards.AppUtils
import com.synera.cards.yaowarat.R

class WebFragment : BaseFragment() {
	private lateinit var url: String
	private var webView: WebView? = null
	fun reload() {
		webView?.reload()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

		val rootView = inflater.inflate(R.layout.fragment_web, container, false)

		var progressbar = rootView.findViewById<ProgressBar>(R.id.ProgressBarWeb)!!
		var webview: WebView? = rootView.findViewById<WebView>(R.id.webview)

		// A missing argument or key gives an empty URL.
		this.url = arguments?.getString("ARG_URL", "") ?: ""
		this.webView = webview
		webview?.let {
			val webSettings: WebSettings = it.settings
			// the below line will be work for all the WebView in your app
			WebView.setWebContentsDebuggingEnabled((it.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			webSettings.javaScriptEnabled = true
			webSettings.setAppCacheEnabled(false)
			it.loadUrl(url)


			it.setWebChromeClient(ProgressChromeClient(progressbar))
			it.setWebViewClient(ProgressWebViewClient(progressbar, this))
		}

		return rootView
	}

	class ProgressChromeClient(private val progressBar: ProgressBar): WebChromeClient() {
		override fun onProgressChanged(view: WebView?, newProgress: Int) {
			// The bar gets the raw percentage, 0 to 100, that the WebView reports.
			progressBar?.progress = newProgress
			super.onProgressChanged(view, newProgress)
		}
	}

	class ProgressWebViewClient(private val progressBar: ProgressBar, private val fragment: WebFragment): WebViewClient() {
		override fun onPageFinished(view: WebView?, url: String?) {
			this.progressBar.visibility = View.GONE
			super.onPageFinished(view, url)
		}

		override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
			// Each page start shows the bar again, so links and reloads also show progress.
			this.progressBar.visibility = View.VISIBLE
			super.onPageStarted(view, url, favicon)
		}


		override fun onReceivedError(
			view: WebView?,
			errorCode: Int,
			description: String?,
			failingUrl: String?
		) {
			// getString and the dialog need an attached fragment, so errors that arrive after it
			// detaches do nothing.
			if (fragment.activity != null && fragment.isAdded) {
				// Handle the error
				view?.stopLoading();
				view?.loadUrl("file:///android_asset/error.html");
				AppUtils.showErrorDialog(
					fragment.getString(R.string.MSG_NETWORK_ERROR),
					fragment.activity)
			}

		}
	}


	companion object {
		const val DEFAULT_VALUE = 0
	}

}
