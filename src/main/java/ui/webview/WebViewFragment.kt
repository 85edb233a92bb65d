/*
 * Shows a web page full-screen and keeps a spinner up, with the page hidden, until the current
 * page finishes loading. open() stores the URL in the arguments and adds the fragment to the
 * scene; onReadyToLoad later loads it. Every navigation passes through shouldOverrideUrlLoading:
 * foreign hosts open externally, app links are resolved through GetAppRequest, two fixed addresses
 * close the screen, and the rest load in place. On app pages an injected script makes back links
 * call JsBridge, which sets closeRequested so isModal stops stepping back through history.
 */
package ui.webview

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import api.ApiClient
import app.net.GetAppRequest
import com.vk.quiz.Live
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.CoinSpinner
import core.toDp
import kit.KitFragment
import java.util.regex.Pattern

class WebViewFragment : KitFragment() {

    private lateinit var webView: WebView
    private var pageLoaded: Boolean = false
    private var refreshTask: Runnable? = null
    private lateinit var coinSpinner: CoinSpinner
    private var pendingApp: GetAppRequest? = null
    /**
     * Set from JsBridge; once true, isModal returns false without touching the WebView history.
     */
    private var closeRequested = false

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val layoutContainer = FrameLayout(context).apply {
            setPadding(0, QuizUtils.getStatusBarHeight(this@WebViewFragment.context).toInt(), 0, 0)
            setBackgroundColor(Color.WHITE)
        }

        // The spinner must exist before updateWebViewVisibility posts its task, because that task
        // reads the lateinit coinSpinner.
        setupWebView(layoutContainer)
        addCoinSpinner(layoutContainer)
        updateWebViewVisibility()
        setDataLoaded()

        return layoutContainer
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(container: FrameLayout) {
        webView = WebView(context)
        webView.apply {
            clearCache(true)
            // This name must match the object the injected script calls,
            // CleverNative.closeActivity().
            addJavascriptInterface(JsBridge(), "CleverNative")
            webViewClient = VkWebViewClient()
            webChromeClient = ProgressChromeClient()
            settings.apply {
                loadWithOverviewMode = true
                useWideViewPort = true
                userAgentString = ApiClient.getUserAgent()
                javaScriptEnabled = true
            }
            visibility = View.GONE
            CookieSyncManager.createInstance(this@WebViewFragment.context)
            CookieManager.getInstance()
        }
        container.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    private inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // Runs on every progress step, so back links that appear while the page is still
            // loading also get the handler.
            injectBackButtonScript(view.url)
        }
    }

    private inner class VkWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            pageLoaded = false
            updateWebViewVisibility()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            pageLoaded = true
            updateWebViewVisibility()
        }

        /**
         * Always returns true, so the WebView never navigates on its own; each URL it allows is
         * loaded again through loadUrl.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (!isVkHost(url)) {
                // Чужой хост — выходим
                QuizUtils.openUrl(context, url)
                // After the link is handed out, the WebView steps back in history when it can; the
                // returned flag is not used here.
                goBackOrExit()
                return true
            } else {
                val m = APP_URL_PATTERN.matcher(url)
                if (m.find()) {
                    val mr = m.toMatchResult()
                    val appId = Integer.parseInt(mr.group(1))

                    pendingApp = GetAppRequest(url, appId)
                    // The first callback loads the URL the request delivers; the trailing one
                    // loads the original url.
                    pendingApp?.executeAsync({ loadedUrl -> loadUrl(loadedUrl) }) { loadUrl(url) }
                } else if ("https://m.vk.com/clever" == url || "https://vk.com/clever" == url) {
                    finishScreen()
                } else {
                    loadUrl(url)
                }
                return true
            }
        }
    }

    // Кнопки «назад» на странице закрывают экран через CleverNative
    private fun injectBackButtonScript(url: String?) {
        if (url == null || TextUtils.isEmpty(url)) return
        if (isAppLink(url)) {
            // Setting onclick and returning false cancels the link's own navigation and closes the
            // screen instead.
            val js = "javascript:(function(){\n" +
                    "    var close = document.getElementsByClassName(\"al_back_history\");\n" +
                    "    for (var i = close.length - 1; i >= 0; i--) {\n" +
                    "        close[i].onclick = function() {\n" +
                    "            CleverNative.closeActivity();\n" +
                    "            return false;\n" +
                    "        };\n" +
                    "    }\n" +
                    "})()"

            webView.loadUrl(js)
        }
    }

    private fun isVkHost(url: String): Boolean {
        if (TextUtils.isEmpty(url)) return false
        val uri = Uri.parse(url)
        val host = uri.host
        return (host == "vk.com") || (host == "login.vk.com") || (host == "m.vk.com") || (host == "away.vk.com") || (host == "vk.cc")
    }

    private fun isAppLink(url: String): Boolean {
        return isVkHost(url) && Uri.parse(url).path.contains("/@")
    }

    private fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    private fun updateWebViewVisibility() {
        // Only the newest task stays queued, so rapid start and finish callbacks settle on the
        // latest pageLoaded value.
        refreshTask?.let(Live::removeCallbacks)

        refreshTask = Runnable {
            if (pageLoaded) {
                coinSpinner.stop()
                webView.visibility = View.VISIBLE
            } else {
                coinSpinner.start()
                webView.visibility = View.GONE
            }
        }.also(Live::post)
    }

    private fun addCoinSpinner(container: FrameLayout) {
        coinSpinner = CoinSpinner(context)
        container.addView(coinSpinner, FrameLayout.LayoutParams(56f.toDp(), 56f.toDp(), Gravity.CENTER))
    }

    override val isModal: Boolean get() {
        // Reading this property has a side effect: while history remains, it moves the WebView
        // back one page and reports true.
        return if (closeRequested) false else goBackOrExit()
    }

    override fun onResume() {
        super.onResume()
        updateWebViewVisibility()
    }

    private fun setUrlAndOpen(url: String) {
        // The URL must be in the arguments before addToScene, because onReadyToLoad reads "url"
        // from them and throws if it is absent.
        arguments = Bundle()
        arguments!!.putString("url", url)
        addToScene()
    }

    private fun goBackOrExit(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        } else {
            return super.isModal
        }
    }

    private inner class JsBridge {
        @JavascriptInterface
        fun closeActivity() {
            // Set before the close is posted, so any isModal read in between returns false.
            closeRequested = true
            // Called on the page's script thread; the screen is closed on the main thread.
            Live.post(Runnable { finishScreen() })
        }
    }

    override fun onDestroyView() {
        // Cancelling the request stops its callbacks from calling loadUrl on the WebView destroyed
        // below.
        pendingApp?.cancel()
        refreshTask?.let(Live::removeCallbacks)
        refreshTask = null
        webView.destroy()
        super.onDestroyView()
    }

    override fun onReadyToLoad() {
        val url = arguments!!.getString("url")
        loadUrl(url!!)
    }

    override val screenName: String
        get() = "WebViewKit"

    companion object {
        private val APP_URL_PATTERN = Pattern.compile("https:\\/\\/vk\\.com\\/app(\\d+)")

        fun open(url: String) {
            val fragment = WebViewFragment()
            fragment.setUrlAndOpen(url)
        }
    }
}
