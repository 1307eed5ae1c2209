/*
 * Robolectric tests of MainActivity; JUnit builds a fresh, already resumed activity per test.
 * Background work meets a MockWebServer, used as an HTTPS proxy for backup configs and as a
 * plain-HTTP update host, and awaitMain polls the main looper until results land.
 */
package com.bo360.app

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.io.File
import java.lang.reflect.Proxy
import java.security.KeyStore
import java.time.Duration
import java.util.HexFormat
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MainActivity as opened by the launcher; a MockWebServer stands for the update and backup hosts. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val mainUrl = "https://app.example/?ver=1.0.1&f=android"
    private val server = MockWebServer()
    private val downUrl = "https://down.test/a.apk"
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    /**
     * The WebView is looked up as the root view's first child, where the AgentWeb builder adds it.
     */
    private val webView get() = activity.findViewById<ViewGroup>(R.id.root_view).getChildAt(0) as WebView
    private val retry get() = activity.findViewById<View>(R.id.retry_button)
    private val hosts get() = RuntimeEnvironment.getApplication().getSharedPreferences("hosts", Context.MODE_PRIVATE)
    /**
     * These point default JVM HTTPS through the server and at its trust store; tearDown clears
     * them.
     */
    private val properties = listOf("https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
        "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword")

    @After
    fun tearDown() {
        server.shutdown()
        properties.forEach { System.clearProperty(it) }
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Two history entries make canGoBack true, so one back goes back inside the WebView.
     */
    private fun giveHistory() = listOf("https://app.example/a", "https://app.example/b").forEach { shadowOf(webView).pushEntryToHistory(it) }

    /**
     * About five seconds of 20 ms rounds, each running queued main-looper tasks so results posted
     * from background threads land; null means time-out.
     */
    private fun <T> awaitMain(value: () -> T?): T? {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun opensTheSiteFromItsHostOrTheBackupHost() {
        assertEquals("正在加载...请稍等...", ShadowToast.getTextOfLatestToast())
        assertEquals(mainUrl, shadowOf(webView).lastLoadedUrl)

        // commit writes synchronously, so the click already sees the backup host.
        hosts.edit().putString("backup_host", "https://backup.test").commit()
        // Home rebuilds the main URL on the stored backup host, keeping the version query.
        click(R.id.home)
        assertEquals("https://backup.test/?ver=1.0.1&f=android", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun titleBarGoesBackReloadsAndGoesHome() {
        click(R.id.refresh)
        click(R.id.retry_button)
        assertEquals(2, shadowOf(webView).reloadInvocations)
        webView.loadUrl("https://app.example/page")
        click(R.id.home)
        assertEquals(mainUrl, shadowOf(webView).lastLoadedUrl)

        giveHistory()
        click(R.id.back)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        assertFalse(activity.isFinishing)
        // History is used up after one goBack, so the same button now finishes the activity.
        click(R.id.back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageEventsHideOrShowRetryAndPlayVideos() {
        webView.loadUrl("https://app.example/other")
        val client = shadowOf(webView).webViewClient
        // Retry is made visible before each callback, so each hide is down to that callback alone.
        retry.visibility = View.VISIBLE
        client.onPageStarted(webView, webView.url, null)
        assertEquals(View.GONE, retry.visibility)
        retry.visibility = View.VISIBLE
        client.onPageFinished(webView, webView.url)
        assertEquals(View.GONE, retry.visibility)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("videos[i].play()"))
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; a received error shows retry.
        client.onReceivedError(webView, -2, "unreachable", webView.url)
        assertEquals(View.VISIBLE, retry.visibility)
    }

    @Test
    fun backKeyGoesBackInTheWebViewOrClosesTheScreen() {
        giveHistory()
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // A full down and up press via dispatchKeyEvent, with no history left, does not go back
        // again and closes the screen.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun landscapeIsFullScreenAndPortraitShowsTheTitleBar() {
        for ((qualifier, fullScreen) in listOf("+land" to true, "+port" to false)) {
            // configurationChange hands the new qualifiers to the activity; landscape must hide
            // the title bar and set the fullscreen flag, portrait must undo both.
            RuntimeEnvironment.setQualifiers(qualifier)
            controller.configurationChange()
            assertEquals(fullScreen, activity.findViewById<View>(R.id.title_bar_layout).visibility == View.GONE)
            assertEquals(fullScreen, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        }
    }

    @Test
    fun pauseResumeAndDestroyReachTheWebView() {
        val web = shadowOf(webView)
        assertTrue(web.wasOnResumeCalled())
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        controller.destroy()
        assertTrue(web.wasDestroyCalled())
    }

    /** Serves configs for these hosts at https://backup.example through [server] as a proxy that the JVM trusts. */
    private fun serveBackupConfigs(vararg names: String) {
        // The server ends TLS with a certificate for backup.example, so the tunnelled connection
        // looks like that host.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("backup.example").build()
        // true makes the server act as a tunnelling proxy, expecting CONNECT before TLS.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // This must match the key the activity hands to AESHelper, or decryption fails.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec("REPLACE_WITH_KEY".toByteArray(), "AES"))
        // Per config, one response answers CONNECT and upgrades to TLS, and the next carries the
        // hex body, the first in upper case.
        names.forEachIndexed { i, name ->
            val json = """{"wap_url":"https://$name.test","update_url":"https://update.$name.test"}"""
            val hex = HexFormat.of().formatHex(cipher.doFinal(json.toByteArray()))
            server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
            server.enqueue(MockResponse().setBody(if (i == 0) hex.uppercase() else hex))
        }
        // A PKCS12 store holding only this certificate, named by the trust store properties, so
        // default HTTPS trusts the server.
        val trustStore = File.createTempFile("backup", ".p12").apply { deleteOnExit() }
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        keyStore.setCertificateEntry("backup", certificate.certificate)
        trustStore.outputStream().use { keyStore.store(it, "secret".toCharArray()) }
        // zip pairs names and values in order: proxy host and port, then trust store path, type
        // and password.
        properties.zip(listOf(server.hostName, "${server.port}", trustStore.path, "PKCS12", "secret"))
            .forEach { (name, value) -> System.setProperty(name, value) }
    }

    private fun awaitLoad(url: String) = assertEquals(url, awaitMain { url.takeIf { it == shadowOf(webView).lastLoadedUrl } })

    @Test
    fun anErrorOnTheMainUrlMovesToTheBackupHost() {
        serveBackupConfigs("wap", "wap2")
        hosts.edit().putString("other", "kept").commit()
        val client = shadowOf(webView).webViewClient
        var url = "https://app.example/a.png"
        // getUrl follows the url variable, so one proxy serves both cases; every other call
        // answers false.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) {
            _, method, _ -> if (method.name == "getUrl") Uri.parse(url) else false } as WebResourceRequest
        val response = WebResourceResponse("text/html", "utf-8", null)

        // An error on a resource other than the main URL changes nothing: the key stays and no
        // config is fetched.
        client.onReceivedHttpError(webView, request, response)
        assertEquals("kept", hosts.getString("other", null))
        assertEquals(0, server.requestCount)

        url = mainUrl
        // An error on the main URL clears the hosts file, fetches the first config, loads its
        // wap_url with the version query and stores its update_url.
        client.onReceivedHttpError(webView, request, response)
        assertNull(hosts.getString("other", null))
        url = "https://wap.test/?ver=1.0.1&f=android"
        awaitLoad(url)
        assertEquals("https://update.wap.test", hosts.getString("backup_update_host", null))

        client.onReceivedError(webView, request, null)
        awaitLoad("https://wap2.test/?ver=1.0.1&f=android")
        // The recorded requests start with the proxy CONNECT, then the config path inside the
        // tunnel.
        assertEquals("CONNECT backup.example:443 HTTP/1.1", server.takeRequest().requestLine)
        assertEquals("/config", server.takeRequest().path)
    }

    /**
     * The update host is set after creation but before the idle lets the delayed version check
     * run, which reads it then.
     */
    private fun offer(currVersion: Int, minVersion: Int): AlertDialog? {
        server.enqueue(MockResponse().setBody("""{"currVersion":$currVersion,"minVersion":$minVersion,"downUrl":"$downUrl","updateTip":"新版本"}"""))
        hosts.edit().putString("backup_update_host", "http://${server.hostName}:${server.port}").commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals("/api/appVersion.json", server.takeRequest(5, TimeUnit.SECONDS)?.path)
        return awaitMain { ShadowDialog.getLatestDialog() as AlertDialog? }
    }

    private fun clickDialog(button: Int): String? {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Runs what the click posted, then returns the URL of any view intent started, else null.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
    }

    @Test
    fun aNewerVersionIsOfferedInACancellableDialog() {
        // 102 above the app's 101, with the minimum 101 met, gives an optional update.
        val dialog = offer(102, 101)!!
        assertEquals("更新提示", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
        assertEquals("新版本", dialog.findViewById<TextView>(android.R.id.message)?.text)
        assertTrue(shadowOf(dialog).isCancelable)
        assertEquals(downUrl, clickDialog(DialogInterface.BUTTON_POSITIVE))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aVersionBelowTheMinimumMustBeUpdatedAndSaysWhenNoBrowserCanOpenIt() {
        // A minimum above 101 forces the update, so the dialog cannot be cancelled.
        val dialog = offer(102, 102)!!
        assertFalse(shadowOf(dialog).isCancelable)
        // Negative also opens the download URL, and a different dialog is shown in its place.
        assertEquals(downUrl, clickDialog(DialogInterface.BUTTON_NEGATIVE))
        assertNotSame(dialog, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // With activity checking on, a view intent nothing resolves fails, so a toast asks for a
        // browser and a dialog stays showing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertNull(clickDialog(DialogInterface.BUTTON_NEGATIVE))
        assertEquals("无法打开网页浏览器，请安装一个浏览器试试", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun noVersionAboveTheAppsOffersNothing() {
        assertNull(offer(101, 101))
    }
}
