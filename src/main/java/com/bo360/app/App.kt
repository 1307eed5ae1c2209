/*
 * Application subclass that, at each process start, stores the installed version code and name in
 * companion fields and then configures the Umeng analytics SDK. Until onCreate runs, any code
 * reading currentVersion or currentVersionName sees the defaults 100 and "1.0.0".
 */
package com.bo360.app

import android.app.Application

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

class App: Application() {
    override fun onCreate() {
        super.onCreate()
        // Both lookups ask the package manager for this app's own package, and the elvis values
        // apply only when the result is null.
        currentVersion = packageManager.getPackageInfo(packageName, 0)?.versionCode ?: 100
        currentVersionName = packageManager.getPackageInfo(packageName, 0)?.versionName ?: "1.0.0"
        initUmeng()
    }

    private fun initUmeng(){
        //初始化友盟
        UMConfigure.init(this,"YOUR_UMENG_APP_KEY", "normal", UMConfigure.DEVICE_TYPE_PHONE, null)

        UMConfigure.setEncryptEnabled(true)
        UMConfigure.setLogEnabled(false)

        //场景类型设置接口
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
        //开启输出未捕获异常日志
        MobclickAgent.setCatchUncaughtExceptions(true)
    }

    companion object{
        var currentVersion = 100
        var currentVersionName = "1.0.0"
    }
}
