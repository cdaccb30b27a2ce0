/*
 * Debounces taps against a timestamp held in one process-wide object, so every caller shares the
 * same time window and counter.
 */
package com.lanralix.android.voicechanger.utils

object FastClickUtil {
    private const val TIME = 500 // 500毫秒内不能快速点击

    private var currentTime = 0L // 当前点击的时间

    private var count = 0 // 当前点击的次数

    fun isNotFastClick(): Boolean {
        // A tap more than 500 ms after the stored time is accepted and resets the window. Only the
        // first rejected tap restarts the window (count goes from 0 to 1), so steady tapping is
        // accepted again about every 500 ms.
        if (Math.abs(System.currentTimeMillis() - currentTime) > TIME) {
            count = 0
            currentTime = System.currentTimeMillis()
            return true
        }
        if (count == 0) {
            currentTime = System.currentTimeMillis()
            count++
        }
        return false
    }

    /**
     * Every call moves the timestamp, whether it is accepted or not, so tapping faster than time
     * keeps being rejected. A call with no arguments resolves to the overload above, not to this
     * one.
     */
    fun isNotFastClick(time: Int = TIME): Boolean {
        if (Math.abs(System.currentTimeMillis() - currentTime) > time) {
            currentTime = System.currentTimeMillis()
            return true
        }
        currentTime = System.currentTimeMillis()
        return false
    }

}
