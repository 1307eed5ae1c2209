/*
 * Each test builds LauncherActivity under Robolectric, answers the permission request it sends
 * through the shadow activity, then advances the main looper's clock to see whether MainActivity
 * is started once the splash delay ends. Analytics calls are observed only through the log lines
 * the analytics classes write.
 */
package com.bo360.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper

import java.time.Duration

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the app from its manifest: App, then LauncherActivity through the permission gate to MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    private fun launch() = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** Answers the launcher's pending permission request the way the system does; no results cancel it. */
    private fun answer(activity: Activity, vararg results: Int) {
        // The system request shows up as a started activity listing the names, so the launcher
        // must ask for both storage permissions in this order.
        val request = app.nextStartedActivity
        assertEquals(storage.toList(), request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.toList())
        // A null intent reaches the activity as empty permissions and results.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, if (results.isEmpty()) null else Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    private fun mainActivityStartedAfter(millis: Long): Boolean {
        // idleFor advances the looper clock, so delayed posts run without real waiting;
        // nextStartedActivity removes what it returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        return app.nextStartedActivity?.component?.className == MainActivity::class.java.name
    }

    @Test
    fun appTakesItsVersionFromThePackageAndSetsUpAnalytics() {
        assertEquals(101, App.currentVersion)
        assertEquals("1.0.1", App.currentVersionName)
        assertEquals(listOf("init YOUR_UMENG_APP_KEY"), logs("UMConfigure"))
    }

    @Test
    fun permissionsGrantedInTheResultOpenMainActivityAfterThreeSeconds() {
        val activity = launch()
        answer(activity, PERMISSION_GRANTED, PERMISSION_GRANTED)
        // Not started at 2999 ms but started one millisecond later pins the delay at exactly 3000
        // ms.
        assertFalse(mainActivityStartedAfter(2999))
        assertTrue(mainActivityStartedAfter(1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionsGrantedBeforeSkipTheRequestAndAClosedSplashStartsNothing() {
        // With permissions held, no request is sent; a launcher finished before the delay must not
        // open MainActivity when the delay ends.
        app.grantPermissions(*storage)
        launch().finish()
        assertFalse(mainActivityStartedAfter(3000))

        launch()
        assertNull(app.peekNextStartedActivity())
        assertTrue(mainActivityStartedAfter(3000))
    }

    @Test
    fun deniedOrCancelledAsksAgainAndNeverAskAgainOpensMainActivity() {
        val activity = launch()
        // While the rationale shows, a partial denial and a cancel both count as plain denial, and
        // each later answer call proves the launcher asked again.
        storage.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        answer(activity, PERMISSION_GRANTED, PERMISSION_DENIED)
        answer(activity)
        // With the rationale off, the denial counts as never ask again, which still leads on to
        // MainActivity.
        storage.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        answer(activity, PERMISSION_DENIED, PERMISSION_DENIED)
        assertTrue(mainActivityStartedAfter(3000))
    }

    @Test
    fun pagesAreReportedOnResumeAndPause() {
        Robolectric.buildActivity(LauncherActivity::class.java).setup().pause()
        assertEquals(listOf("onResume LauncherActivity", "onPause LauncherActivity"), logs("MobclickAgent"))
    }
}
