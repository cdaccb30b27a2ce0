package com.lanralix.android.voicechanger.entity

/**
 * Posted when the play screen opened from a recording is left.
 */
class MainRefreshEvent
