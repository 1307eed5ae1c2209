// Stand-in for the Umeng analytics SDK, which no registry here serves: nothing is sent anywhere,
// init only writes a log line naming the app key.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
        Log.i("UMConfigure", "init $appKey")
    }

    fun setEncryptEnabled(enabled: Boolean) {}

    /**
     * Ignored; Umeng prints its own debug logs when enabled.
     */
    fun setLogEnabled(enabled: Boolean) {}
}
