// Stand-in for the Umeng analytics SDK, which no registry here serves: nothing is sent anywhere,
// each page report only writes a log line naming the page.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    enum class EScenarioType { E_UM_NORMAL }

    enum class PageMode { MANUAL }

    fun setScenarioType(context: Context, type: EScenarioType) {}

    fun setPageCollectionMode(mode: PageMode) {}

    /**
     * Ignored here; Umeng records uncaught crashes when enabled.
     */
    fun setCatchUncaughtExceptions(enabled: Boolean) {}

    fun onResume(context: Context) {
        Log.i("MobclickAgent", "onResume ${context.javaClass.simpleName}")
    }

    fun onPause(context: Context) {
        Log.i("MobclickAgent", "onPause ${context.javaClass.simpleName}")
    }
}
