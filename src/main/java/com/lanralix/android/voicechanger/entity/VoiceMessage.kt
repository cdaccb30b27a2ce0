package com.lanralix.android.voicechanger.entity

/**
 * Posted when a recording is deleted from the play screen.
 */
class VoiceMessage(val voiceId: Long)
