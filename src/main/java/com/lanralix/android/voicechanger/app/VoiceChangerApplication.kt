/*
 * At process start, stores the application instance so getInstance can reach it statically, turns
 * on logging at every level, opens the ObjectBox store and starts App Center analytics.
 * getInstance throws if it is called before onCreate.
 */
package com.lanralix.android.voicechanger.app

import android.app.Application
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics

class VoiceChangerApplication : Application() {

    companion object {
        private lateinit var instance: VoiceChangerApplication

        @JvmStatic
        fun getInstance(): VoiceChangerApplication = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        XLog.init(LogLevel.ALL)
        ObjectBox.init(this)
        // The App Center secret is a placeholder, like the ad unit ids.
        AppCenter.start(this, "00000000-0000-0000-0000-000000000000", Analytics::class.java)
    }
}
