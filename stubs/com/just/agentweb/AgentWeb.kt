// Stand-in for the AgentWeb library, written from MainActivity's calls: a WebView with JavaScript on,
// added to the given parent; the AgentWeb serves as its own creator, loader, JS entrance and life cycle.
package com.just.agentweb

import android.app.Activity
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView

class AgentWeb private constructor(val webView: WebView) {
    val webCreator get() = this
    val urlLoader get() = this
    val jsAccessEntrace get() = this
    val webLifeCycle get() = this

    fun back(): Boolean {
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    fun handleKeyEvent(keyCode: Int, event: KeyEvent?) = keyCode == KeyEvent.KEYCODE_BACK && back()

    fun loadUrl(url: String) = webView.loadUrl(url)

    fun reload() = webView.reload()

    fun quickCallJs(js: String) = webView.evaluateJavascript(js, null)

    fun onPause() = webView.onPause()

    fun onResume() = webView.onResume()

    fun onDestroy() = webView.destroy()

    class Builder(private val activity: Activity) {
        private lateinit var parent: ViewGroup
        private lateinit var layoutParams: ViewGroup.LayoutParams
        private var client: WebViewClient? = null

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        // Adds no progress bar, unlike AgentWeb, whose default indicator shows page-load progress.
        fun useDefaultIndicator() = this

        fun setWebViewClient(client: WebViewClient) = apply { this.client = client }

        fun createAgentWeb() = this

        fun ready() = this

        fun get(): AgentWeb {
            val webView = WebView(activity)
            webView.settings.javaScriptEnabled = true
            client?.let { webView.webViewClient = it }
            parent.addView(webView, layoutParams)
            return AgentWeb(webView)
        }
    }

    companion object {
        fun with(activity: Activity) = Builder(activity)
    }
}
