/*
 * Holds the app's single ObjectBox store. init builds it from the application context and must run
 * before boxStore is read, because lateinit throws until then.
 */
package com.lanralix.android.voicechanger.app

import android.content.Context
import com.lanralix.android.voicechanger.entity.MyObjectBox
import io.objectbox.BoxStore

object ObjectBox {

    lateinit var boxStore: BoxStore
        private set

    fun init(context: Context) {
        boxStore = MyObjectBox.builder().androidContext(context.applicationContext).build()
    }
}
