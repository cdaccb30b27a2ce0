/*
 * Wraps one private SharedPreferences file with typed put and get calls. The file is opened once,
 * from the application instance, when this object is first used.
 */
package com.lanralix.android.voicechanger.utils

import android.content.Context

import com.lanralix.android.voicechanger.app.VoiceChangerApplication

object SharedPreferenceUtil {

    /**
     * This runs when the object is first accessed, so VoiceChangerApplication.getInstance() must
     * already return a value at that point.
     */
    private val sharedPreferences = VoiceChangerApplication.getInstance()
        .getSharedPreferences("samplemaker-voicechanger", Context.MODE_PRIVATE)


    fun put(key: String, value: String) {
        // commit writes to disk synchronously and blocks the caller until the write is done. Its
        // success result is ignored.
        sharedPreferences.edit().putString(key, value).commit()
    }

    fun put(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).commit()
    }

    fun put(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).commit()
    }

    fun put(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).commit()
    }

    fun put(key: String, value: Float) {
        sharedPreferences.edit().putFloat(key, value).commit()
    }

    /**
     * Missing keys return -1, -1L, -1f, null or false, so a stored -1 or false cannot be told
     * apart from a key that is absent.
     */
    fun getInt(key: String): Int {
        return sharedPreferences.getInt(key, -1)
    }

    fun getLong(key: String): Long {
        return sharedPreferences.getLong(key, -1L)
    }

    fun getString(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    fun getFloat(key: String): Float {
        return sharedPreferences.getFloat(key, -1f)
    }

    fun getBoolean(key: String): Boolean {
        return sharedPreferences.getBoolean(key, false)
    }
}
