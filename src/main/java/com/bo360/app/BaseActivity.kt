/*
 * Open base activity that reports each resume and pause to Umeng, so subclasses get session
 * tracking by extending it.
 */
package com.bo360.app

import androidx.appcompat.app.AppCompatActivity

import com.umeng.analytics.MobclickAgent

open class BaseActivity : AppCompatActivity(){

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }
}
