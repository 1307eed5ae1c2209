/*
 * Splash screen that asks for external storage read and write permission when it starts, then
 * moves on to MainActivity after a delay. The annotated handlers carry the same request code
 * passed to setRequestCode. The system result is handed to MPermission along with that code.
 */
package com.bo360.app

import android.Manifest
import android.content.Intent
import android.os.Bundle

import com.bo360.app.permission.MPermission
import com.bo360.app.permission.annotation.OnMPermissionDenied
import com.bo360.app.permission.annotation.OnMPermissionGranted
import com.bo360.app.permission.annotation.OnMPermissionNeverAskAgain
import com.bo360.app.tools.ThreadUtils

class LauncherActivity: BaseActivity() {

    private val BASIC_PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    companion object{
        const val BASIC_PERMISSION_REQUEST_CODE = 0x1000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        requestBasicPermission()
    }

    private fun requestBasicPermission(){
        MPermission.with(this)
            .setRequestCode(BASIC_PERMISSION_REQUEST_CODE)
            .permissions(*BASIC_PERMISSIONS)
            .request()
    }

    /**
     * Forwards the system callback so MPermission can pick the annotated handler for this request
     * code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        MPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    @OnMPermissionGranted(BASIC_PERMISSION_REQUEST_CODE)
    @OnMPermissionNeverAskAgain(BASIC_PERMISSION_REQUEST_CODE)
    fun onBasicPermissionSuccess(){
        // The block runs later, possibly after the user has left. The check keeps a finishing or
        // destroyed activity from starting MainActivity.
        ThreadUtils.runOnUIThread(3000){
            if (!isFinishing && !isDestroyed){
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    /**
     * A denial requests again. Never ask again opens MainActivity instead, as each request
     * would be refused at once.
     */
    @OnMPermissionDenied(BASIC_PERMISSION_REQUEST_CODE)
    fun onBasicPermissionFailed(){
        requestBasicPermission()
    }

}
