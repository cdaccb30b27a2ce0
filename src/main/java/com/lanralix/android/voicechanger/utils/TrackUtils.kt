/*
 * Forwards named events to App Center Analytics. The two-argument form sends value as both the
 * property name and its value.
 */
package com.lanralix.android.voicechanger.utils

import com.microsoft.appcenter.analytics.Analytics

object TrackUtils {

    fun logEvent(eventName: String) {
        Analytics.trackEvent(eventName)
    }

    fun logEvent(eventName: String, value: String) {
        Analytics.trackEvent(eventName, mapOf(Pair(value, value)))
    }
}
