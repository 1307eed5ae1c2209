// Stand-in for AgentWeb's WebViewClient, written from MainActivity's calls: android.webkit's own.
package com.just.agentweb

open class WebViewClient : android.webkit.WebViewClient()
