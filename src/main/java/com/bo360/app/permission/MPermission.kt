/*
 * Asks the system only for the chosen permissions the activity lacks, then reports by invoking the
 * activity's public no-argument method whose outcome annotation holds the request code. No state
 * survives request(): the activity must forward its onRequestPermissionsResult arguments to the
 * companion function, which decides from them alone.
 */
package com.bo360.app.permission

import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bo360.app.permission.annotation.OnMPermissionDenied
import com.bo360.app.permission.annotation.OnMPermissionGranted
import com.bo360.app.permission.annotation.OnMPermissionNeverAskAgain

/** Asks for runtime permissions, then calls the activity's method annotated with the outcome and the request code. */
class MPermission private constructor(private val activity: Activity) {
    private var requestCode = 0
    private var permissions: Array<out String> = arrayOf()

    fun setRequestCode(requestCode: Int) = apply { this.requestCode = requestCode }

    fun permissions(vararg permissions: String) = apply { this.permissions = permissions }

    fun request() {
        // If everything is already held, no system dialog appears and the granted method runs
        // straight away.
        val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) callAnnotated(activity, OnMPermissionGranted::class.java, requestCode)
        else ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
    }

    companion object {
        fun with(activity: Activity) = MPermission(activity)

        fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            // A permission with no matching result counts as denied, so empty results deny them
            // all.
            val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
            val outcome = when {
                // Empty results mean the request was cancelled
                grantResults.isNotEmpty() && denied.isEmpty() -> OnMPermissionGranted::class.java
                // One denied permission whose rationale is no longer shown makes the outcome never
                // ask again.
                denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } -> OnMPermissionNeverAskAgain::class.java
                else -> OnMPermissionDenied::class.java
            }
            callAnnotated(activity, outcome, requestCode)
        }

        private fun callAnnotated(activity: Activity, annotation: Class<out Annotation>, requestCode: Int) {
            // getMethods sees only public methods, inherited ones included; the first match runs,
            // and with none nothing happens.
            activity.javaClass.methods.firstOrNull { method ->
                method.getAnnotation(annotation)?.let { annotation.getMethod("value").invoke(it) } == requestCode
            }?.invoke(activity)
        }
    }
}
