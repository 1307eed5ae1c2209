/*
 * Posts work to the main looper or starts a new unpooled thread; every call makes its own Handler
 * or Thread.
 */
package com.bo360.app.tools

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    /** Runs [task] on the main thread after [delay] ms. */
    fun runOnUIThread(delay: Long = 0, task: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(task, delay)
    }

    fun runOnIOThread(task: () -> Unit) {
        Thread(task).start()
    }
}
