/*
 * Turns byte counts and millisecond durations into short display strings.
 */
package com.lanralix.android.voicechanger.utils

import java.text.DecimalFormat

object FileUtil {

    fun formatFileSize(fileSize: Long): String {
        val df = DecimalFormat("#.00")
        // Zero is handled on its own because "#.00" would give ".00". The same pattern drops the
        // leading zero below 1, and 1536 bytes gives 1536/1024 = 1.5, shown as "1.50KB".
        return if (fileSize == 0L) {
            "0B"
        } else if (fileSize < 1024) {
            df.format(fileSize.toDouble()) + "B"
        } else if (fileSize < 1024 * 1024) {
            df.format(fileSize.toDouble() / 1024) + "KB"
        } else if (fileSize < 1024 * 1024 * 1024) {
            df.format(fileSize.toDouble() / 1024 / 1024) + "MB"
        } else {
            df.format(fileSize.toDouble() / 1024 / 1024 / 1024) + "GB"
        }
    }

    // 将毫秒时长转换成 分:秒 字符串
    fun convertTimeToStr(time: Long): String {
        if (time == 0L) {
            return "00:00"
        }
        // Hours are removed by % 3600. For example, 3,725,000 ms is 3725 s, which leaves 125 s,
        // giving 2 min 5 s and "02:05".
        val second = time / 1000 % 3600 % 60
        val minute = time / 1000 % 3600 / 60
        return "${if (minute < 10) "0$minute" else minute}:${if (second < 10) "0$second" else second}"
    }


}
