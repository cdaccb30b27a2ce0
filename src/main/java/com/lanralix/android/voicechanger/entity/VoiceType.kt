/*
 * Pairs a voice type number with its display name and resource id.
 */
package com.lanralix.android.voicechanger.entity

data class VoiceType(val type: Int, val name: String, val resourceId: Int)
