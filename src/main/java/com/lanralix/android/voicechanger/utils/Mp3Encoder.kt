/*
 * Declares JNI functions whose bodies live in native code, not in Kotlin.
 */
package com.lanralix.android.voicechanger.utils

object Mp3Encoder {

    external fun init(pcmPath: String, audioChannels: Int, sampleRate: Int, mp3Path: String, isWav: Boolean): Int

    external fun encode(isSingle: Boolean)

    external fun destroy()

}
