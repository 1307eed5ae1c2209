/*
 * Wraps a web front end in an AgentWeb view and keeps it reachable by switching to a backup host
 * when the main page fails to load. The "hosts" SharedPreferences file is the shared state: the
 * mainUrl and updateUrl getters read it on every access, and checkBackupUrl clears and rewrites it
 * from a remote config before reloading. WebViewClient callbacks feed load failures into
 * checkBackupUrl, and onCreate schedules checkUpdate, which turns a version JSON into an optional
 * or forced update dialog. Landscape changes toggle a fullscreen mode that hides the title bar.
 */
package com.bo360.app

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.bo360.app.tools.AESHelper
import com.bo360.app.tools.HexString
import com.bo360.app.tools.ThreadUtils
import com.just.agentweb.AgentWeb
import com.just.agentweb.WebViewClient

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class MainActivity : BaseActivity() {
    /**
     * Null until onCreate builds it, so every caller goes through safe calls and does nothing
     * before then.
     */
    private var mAgentWeb: AgentWeb? = null

    /**
     * Holds the "backup_host" and "backup_update_host" entries; while it is still null, both URL
     * getters fall back to the built-in hosts.
     */
    private var mSharedPreferences: SharedPreferences? = null

    private val mainUrl: String
        get() {
            val backupHost: String? = mSharedPreferences?.getString("backup_host", "")
            return if (TextUtils.isEmpty(backupHost)) "${host}/?ver=${App.currentVersionName}&f=android" else "$backupHost/?ver=${App.currentVersionName}&f=android"
        }

    /**
     * Same fallback rule as mainUrl, but keyed on "backup_update_host", and it always ends in
     * /api/appVersion.json.
     */
    private val updateUrl: String
        get() {
            val backupHost: String? = mSharedPreferences?.getString("backup_update_host", "")
            return if (TextUtils.isEmpty(backupHost)) "${updateHost}/api/appVersion.json" else "$backupHost/api/appVersion.json"
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mSharedPreferences = getSharedPreferences("hosts", Context.MODE_PRIVATE)

        // back() is false when the page has no history, which closes the activity; otherwise
        // orientation is handed back to the sensor, as onKeyDown also does.
        findViewById<RelativeLayout>(R.id.back).setOnClickListener {
            if (mAgentWeb?.back() == false) {
                finish()
            } else {
                requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        }

        findViewById<RelativeLayout>(R.id.refresh).setOnClickListener { mAgentWeb?.urlLoader?.reload() }

        findViewById<TextView>(R.id.retry_button).setOnClickListener { mAgentWeb?.urlLoader?.reload() }

        findViewById<RelativeLayout>(R.id.home).setOnClickListener { mAgentWeb?.urlLoader?.loadUrl(mainUrl) }

        // The WebView fills root_view, and mWebViewClient is attached here so load errors reach
        // checkBackupUrl.
        mAgentWeb = AgentWeb.with(this).setAgentWebParent(
            findViewById(R.id.root_view),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        )
            .useDefaultIndicator().setWebViewClient(mWebViewClient).createAgentWeb().ready().get()

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // Third-party cookies are set per WebView, and any failure is only logged so startup
        // continues.
        mAgentWeb?.webCreator?.webView?.let { webView ->
            try {
                cookieManager.setAcceptThirdPartyCookies(webView, true)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }

        Toast.makeText(this, "正在加载...请稍等...", Toast.LENGTH_LONG).show()
        mAgentWeb?.urlLoader?.loadUrl(mainUrl)

        // Posting on root_view delays the update check by 1500 ms after the first load begins;
        // checkUpdate then moves the network call off the UI thread itself.
        findViewById<FrameLayout>(R.id.root_view).postDelayed({
            checkUpdate()
        }, 1500)
    }

    /**
     * Holds the failed flag across callbacks for one navigation: onPageStarted resets it, and the
     * legacy error callback sets it so onPageFinished leaves the retry button visible.
     */
    private val mWebViewClient: WebViewClient = object : WebViewClient() {
        // onPageFinished follows a failed load and keeps retry shown
        private var failed = false

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Start every video on the page shortly after it has loaded
            mAgentWeb?.jsAccessEntrace?.quickCallJs("setTimeout(function() { var videos = document.getElementsByTagName('video'); for(var i=0;i<videos.length;i++){videos[i].play();}}, 1000)")
            if (!failed) findViewById<TextView>(R.id.retry_button).visibility = View.GONE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            failed = false
            findViewById<TextView>(R.id.retry_button).visibility = View.GONE
        }

        // Passes the failing request URL on, so only a failure of the exact mainUrl, not of a
        // subresource, triggers the backup lookup.
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            checkBackupUrl(request?.url?.toString())
        }

        // Uses the view's current URL rather than the failing one when deciding whether to try the
        // backup host.
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            failed = true
            findViewById<TextView>(R.id.retry_button).visibility = View.VISIBLE
            checkBackupUrl(view?.url)
        }

        // An HTTP error status on the main document also counts as a failure of mainUrl.
        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            checkBackupUrl(request?.url?.toString())
        }
    }

    private val backupConfigUrl: String
        get() = "https://backup.example/config"

    /**
     * Acts only when currentUrl equals mainUrl character for character, including the ver and f
     * query. Clearing the prefs first means that if the config fetch or decrypt fails, later reads
     * of mainUrl fall back to the built-in host.
     */
    private fun checkBackupUrl(currentUrl: String?) {
        if (currentUrl == mainUrl) {
            mSharedPreferences?.edit()?.clear()?.apply()

            ThreadUtils.runOnIOThread {
                // The outer catch handles network failures and the inner one handles decrypt or
                // JSON errors; use closes the response either way.
                try {
                    OkHttpClient().newCall(Request.Builder().url(backupConfigUrl).get().build())
                        .execute().use {
                            try {
                                // A non-200 status or an empty body leaves the prefs cleared and
                                // triggers no reload.
                                if (it.code == 200) {
                                    val body = it.body?.string()
                                    if (!body.isNullOrEmpty()) {
                                        // The backup host list is served as hex-encoded AES ciphertext
                                        val result = AESHelper.decrypt(
                                            HexString.hexToBuffer(body),
                                            "REPLACE_WITH_KEY"
                                        )

                                        // optString returns "" for a missing key, and the getters
                                        // treat that as no backup, so a config lacking wap_url
                                        // reverts to the default host.
                                        val wapUrl = JSONObject(result).optString("wap_url")
                                        val edit = mSharedPreferences?.edit()
                                        edit?.putString("backup_host", wapUrl)
                                        edit?.apply()

                                        val updateUrl = JSONObject(result).optString("update_url")
                                        edit?.putString("backup_update_host", updateUrl)
                                        edit?.apply()

                                        // The reload must run on the UI thread because the WebView
                                        // belongs to it; it re-reads mainUrl, so it picks up the
                                        // host just stored.
                                        ThreadUtils.runOnUIThread {
                                            mAgentWeb?.urlLoader?.loadUrl(mainUrl)
                                        }
                                    }
                                }
                            } catch (throwable: Throwable) {
                                throwable.printStackTrace()
                            }
                        }
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }
        }
    }

    /**
     * Missing numbers read as 0 through optInt. For example, with currentVersion 5, a minVersion
     * of 6 gives the forced dialog, a minVersion of 3 with a currVersion of 7 gives the optional
     * one, and a currVersion of 5 shows nothing.
     */
    private fun checkUpdate() {
        ThreadUtils.runOnIOThread {
            try {
                OkHttpClient().newCall(Request.Builder().url(updateUrl).get().build())
                    .execute().use {
                        try {
                            if (it.code == 200) {
                                val body = it.body?.string()
                                if (!body.isNullOrEmpty()) {
                                    val jsonObject = JSONObject(body)
                                    val currVersion = jsonObject.optInt("currVersion")
                                    val minVersion = jsonObject.optInt("minVersion")
                                    val downUrl = jsonObject.optString("downUrl")
                                    val updateTip = jsonObject.optString("updateTip")

                                    ThreadUtils.runOnUIThread {
                                        // minVersion is checked first, so a build below both
                                        // thresholds always gets the non-cancelable dialog.
                                        if (App.currentVersion < minVersion) {
                                            showDialog(updateTip, false, downUrl)
                                        } else if (App.currentVersion < currVersion) {
                                            showDialog(updateTip, true, downUrl)
                                        }
                                    }
                                }
                            }
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }
                    }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }

    /**
     * Opens downUrl in an external app through ACTION_VIEW; if no app can handle it, a toast is
     * shown instead.
     */
    fun showDialog(content: String, cancel: Boolean, downUrl: String) {
        val builder = AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle("更新提示")
            .setMessage(content)

        // When cancel is true, the dialog can be dismissed and has separate confirm and cancel
        // buttons; otherwise it has a single button and cannot be cancelled.
        if (cancel) {
            builder.setCancelable(true)
                .setPositiveButton("确定",
                    { _: DialogInterface?, _: Int ->
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downUrl)))
                        } catch (e: Exception) {
                            Toast.makeText(this, "无法打开网页浏览器，请安装一个浏览器试试", Toast.LENGTH_LONG)
                                .show()
                            e.printStackTrace()
                        }
                    })
                .setNegativeButton("取消",
                    { dialog: DialogInterface, _: Int -> dialog.dismiss() }).create()
                .show()
        } else {
            // A forced update keeps the dialog on screen after every click
            builder.setCancelable(false).setNegativeButton("确定"
            ) { _: DialogInterface?, _: Int ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downUrl)))
                } catch (e: Exception) {
                    Toast.makeText(this, "无法打开网页浏览器，请安装一个浏览器试试", Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                } finally {
                    showDialog(content, cancel, downUrl)
                }
            }.create().show()
        }
    }

    /**
     * When AgentWeb consumes the key, for example by going back in history or leaving a fullscreen
     * video, orientation returns to sensor control.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (mAgentWeb?.handleKeyEvent(keyCode, event) == true) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    /**
     * The web view is paused before the activity's own pause and resumed before its own resume, so
     * its lifecycle tracks the activity's.
     */
    override fun onPause() {
        mAgentWeb?.webLifeCycle?.onPause()
        super.onPause()
    }

    override fun onResume() {
        mAgentWeb?.webLifeCycle?.onResume()
        super.onResume()
    }

    override fun onDestroy() {
        mAgentWeb?.webLifeCycle?.onDestroy()
        super.onDestroy()
    }

    /**
     * Reads resources.configuration rather than newConfig; orientations other than landscape or
     * portrait change nothing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when {
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE -> {
                fullscreen(true)
            }
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT -> {
                fullscreen(false)
            }
        }
    }

    /**
     * Toggles the title bar together with FLAG_FULLSCREEN, which lives in the window attributes,
     * and FLAG_LAYOUT_NO_LIMITS.
     */
    private fun fullscreen(enable: Boolean) {
        if (enable) {
            findViewById<RelativeLayout>(R.id.title_bar_layout).visibility = View.GONE
            val lp = window.attributes
            lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            window.attributes = lp
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        } else {
            findViewById<RelativeLayout>(R.id.title_bar_layout).visibility = View.VISIBLE
            val lp = window.attributes
            // Clears just the fullscreen bit with the inverted mask and leaves the other window
            // flags untouched.
            lp.flags = lp.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            window.attributes = lp
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }

    /**
     * Default hosts that are used whenever the matching prefs entry is missing or empty.
     */
    private val host: String
        get() = "https://app.example"

    private val updateHost: String
        get() = "https://app.example"
}
