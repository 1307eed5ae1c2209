/*
 * Runtime-retained markers for activity methods; MPermission reads value reflectively and calls
 * the marked method only when it equals the request code.
 */
package com.bo360.app.permission.annotation

// The methods that MPermission calls for the outcome of the request with this code

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnMPermissionGranted(val value: Int)

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnMPermissionDenied(val value: Int)

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnMPermissionNeverAskAgain(val value: Int)
