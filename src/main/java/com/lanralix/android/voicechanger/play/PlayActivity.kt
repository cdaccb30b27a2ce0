/*
 * Displays and plays one saved voice recording, passed in as JSON, and lets the user replay, stop,
 * delete or share it, with banner and interstitial ads around it. onCreate inflates the layout,
 * wires the buttons, reads the recording and starts playback at once, then sets up ads. One
 * nullable MediaPlayer is shared by playAudio, stopAudio and onDestroy, and mIsPlaying tracks
 * whether the play button should act as stop. Delete and share do their file or database work on
 * the IO dispatcher, then switch back to Main for UI, events and finishing. When opened from
 * recording, leaving posts a MainRefreshEvent on EventBus.
 */
package com.lanralix.android.voicechanger.play

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.elvishew.xlog.XLog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.lanralix.android.voicechanger.R
import com.lanralix.android.voicechanger.app.ObjectBox
import com.lanralix.android.voicechanger.app.ScopedAppActivity
import com.lanralix.android.voicechanger.entity.MainRefreshEvent
import com.lanralix.android.voicechanger.entity.VoiceEntity
import com.lanralix.android.voicechanger.entity.VoiceMessage
import com.lanralix.android.voicechanger.utils.FastClickUtil
import com.lanralix.android.voicechanger.utils.SharedPreferenceUtil
import com.lanralix.android.voicechanger.utils.TrackUtils
import io.objectbox.Box
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Relies on ScopedAppActivity for the coroutine launch calls and the mIsStop flag read by the
 * interstitial listener.
 */
class PlayActivity : ScopedAppActivity() {

    private lateinit var mAudioPath: String
    private lateinit var mAudioName: String
    /**
     * Starts true from initData, flipped by the play button, and cleared by the completion
     * listener so the next click plays again.
     */
    private var mIsPlaying: Boolean = false
    private var mMediaPlayer: MediaPlayer? = null
    lateinit var mVoiceEntity: VoiceEntity
    /**
     * Resolved when the activity object is constructed, so ObjectBox.boxStore must already be set
     * up by then.
     */
    val mVoiceEntityBox: Box<VoiceEntity> = ObjectBox.boxStore.boxFor(VoiceEntity::class.java)
    /**
     * Marks that a permission request came from sharing, so onRequestPermissionsResult knows to
     * resume the share.
     */
    private var mIsShare = false
    /**
     * Set only when the launching intent carries any non-null AUDIO_FROM extra; its value is not
     * read.
     */
    private var mIsFromRecord = false

    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * setContentView must come first, because initView and initData look up views and initData
     * starts playback right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        ImmersionBar.with(this).apply {
            statusBarColor("#FFFFFF")
            statusBarDarkFont(true)
        }.init()
        initView()
        initData()
        initBannerAD()
        initAds()
    }

    private fun initBannerAD() {
        //Banner 广告
        val adView = AdView(this)
        val adRequest = AdRequest.Builder().build()
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        adView.adSize = getAdSize()
        val mainAdLayout = findViewById<FrameLayout>(R.id.detail_ads_place_layout)
        mainAdLayout.addView(adView)
        // Loading is asynchronous, so the listener attached just after still receives the
        // callbacks.
        adView.loadAd(adRequest)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                XLog.d("SettingActivity onAdLoaded")
            }

            override fun onAdClosed() {
                super.onAdClosed()
                XLog.d("SettingActivity onAdClosed")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                XLog.d("SettingActivity onAdFailedToLoad $errorCode")
            }

            override fun onAdOpened() {
                super.onAdOpened()
                XLog.d("SettingActivity onAdOpened")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                XLog.d("SettingActivity onAdClicked")
            }
        }
    }

    private fun initAds() {
        mInterstitialAd = InterstitialAd(this).apply {
            adUnitId = "ca-app-pub-0000000000000000/1111111111"
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    XLog.d("MainActivity mInterstitialAd onAdLoaded")
                    // Showing is skipped while mIsStop is true, so a load that finishes after the
                    // screen is stopped stays hidden.
                    if (mInterstitialAd.isLoaded && !mIsStop) {
                        mInterstitialAd.show()
                    }
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    XLog.d("MainActivity mInterstitialAd AdFailedToLoad $errorCode")
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                    XLog.d("MainActivity  mInterstitialAd onAdOpened")
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    XLog.d("MainActivity  mInterstitialAd onAdClicked")
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    XLog.d("MainActivity  mInterstitialAd onAdClosed")
                }
            }
        }
        // The interstitial is only requested on every third opening
        var adCount = SharedPreferenceUtil.getInt("show_ads_count")
        // Counter trace: a stored 0 is read as 1 and saved as 2, the next opening saves 3, and the
        // one after that resets to 0 and loads the ad. Values above 3 reset to 0 without loading.
        if (adCount <= 0) {
            adCount = 1
        }
        if (adCount == 3) {
            SharedPreferenceUtil.put("show_ads_count", 0)
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        } else if (adCount > 3) {
            SharedPreferenceUtil.put("show_ads_count", 0)
        } else {
            SharedPreferenceUtil.put("show_ads_count", adCount + 1)
        }
    }


    private fun initView() {
        findViewById<AppCompatImageView>(R.id.player_back_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Ignored when FastClickUtil reports a rapid repeat click; the same guard is on
                // every button here.
                if (!FastClickUtil.isNotFastClick()) return
                if (mIsFromRecord) {
                    EventBus.getDefault().post(MainRefreshEvent())
                }
                // This path posts the refresh event but, unlike onBackPressed, logs no tracking
                // event.
                finish()
            }
        })
        findViewById<AppCompatImageView>(R.id.play_delete_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!FastClickUtil.isNotFastClick()) return
                launch(context = Dispatchers.IO) {
                    // Removes the record by id off the main thread; the audio file on disk is left
                    // untouched.
                    mVoiceEntityBox.remove(mVoiceEntity.id)
                    withContext(context = Dispatchers.Main) {
                        TrackUtils.logEvent("event_delete")
                        // Listeners get the deleted id so they can drop it from their list before
                        // this screen closes.
                        EventBus.getDefault().post(VoiceMessage(mVoiceEntity.id))
                        finish()
                    }
                }
            }
        })
        findViewById<AppCompatImageView>(R.id.play_share_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!FastClickUtil.isNotFastClick()) return
                TrackUtils.logEvent("event_share")
                shareAudio()
            }
        })
        findViewById<AppCompatImageView>(R.id.play_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!FastClickUtil.isNotFastClick()) return
                // The result of the branch is stored back into mIsPlaying, so the button toggles
                // between stop and play.
                mIsPlaying = if (mIsPlaying) {
                    stopAudio()
                    false
                } else {
                    playAudio()
                    true
                }
            }
        })
    }

    private fun initData() {
        // Parses the AUDIO_ENTITY extra; the !! reads below throw if the entity lacks a path or a
        // name.
        mVoiceEntity = Gson().fromJson(intent.getStringExtra(AUDIO_ENTITY), VoiceEntity::class.java)
        mAudioPath = mVoiceEntity.changeVoicePath!!
        mAudioName = mVoiceEntity.name!!
        if (intent.getStringExtra(AUDIO_FROM) != null) {
            mIsFromRecord = true
        }
        // Playback starts automatically at the end of this method, so the flag is set to match.
        mIsPlaying = true

        // Type codes 0 to 7 pick a label; any other value leaves the label as the layout provides
        // it.
        when (mVoiceEntity.type) {
            0 -> {
                findViewById<AppCompatTextView>(R.id.play_audio_type_name_view).text = resources.getString(R.string.str_yuansheng)
            }
            1 -> {
                findViewById<AppCompatTextView>(R.id.play_audio_type_name_view).text = resources.getString(R.string.str_luoli)
            }
            2 -> {
                findViewById<AppCompatTextView>(R.id.play_audio_type_name_view).text = resources.getString(R.string.str_dashu)
            }
            3 -> {
                findViewById<AppCompatTextView>(R.id.play_audio_type_name_view).text = resources.getString(R.string.str_jingsnog)
            }
            4 -> {
                findViewById<AppCompatTextView>(R.id.play_audio_type_name_view).text = resources.getString(R.string.str_gaoguai)
            }
            5 -> {
                findViewById<AppCompatTextView>(R.id.play_audio_type_name_view).text = resources.getString(R.string.str_kongling)
            }
            6 -> {
                findViewById<AppCompatTextView>(R.id.play_audio_type_name_view).text = resources.getString(R.string.str_jiqiren)
            }
            7 -> {
                findViewById<AppCompatTextView>(R.id.play_audio_type_name_view).text = resources.getString(R.string.str_hechang)
            }
        }

        findViewById<AppCompatTextView>(R.id.play_name_view).text = mVoiceEntity.name

        playAudio()
    }

    private fun shareAudio() {
        mIsShare = true
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The result arrives in onRequestPermissionsResult, which calls this method again once
            // permission is granted.
            ActivityCompat.requestPermissions(this@PlayActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_PERMISSION_REQUEST)
        } else {
            // Read on the main thread before switching to IO, and copied from changeVoicePath
            // rather than mAudioPath, though initData sets both from it.
            val audioPath = mVoiceEntity.changeVoicePath
            launch(context = Dispatchers.IO) {
                val folder = getExternalFilesDir("voicechanger")
                val audioName = mVoiceEntity.name

                // The 14-digit timestamp prefix keeps copies of the same recording made in
                // different seconds from overwriting each other.
                val file = File(folder, "voicechanger/${SimpleDateFormat("yyyyMMddHHmmss").format(Date())}_${audioName}")
                if (!file.parentFile.exists()) {
                    file.parentFile.mkdirs()
                }
                // If the file already exists this returns false and the stream below truncates it.
                file.createNewFile()
                FileOutputStream(file).use { fos ->
                    FileInputStream(File(audioPath)).use { fis ->
                        val buffer = ByteArray(1024)
                        var read: Int
                        // Copies in 1024-byte chunks until read returns -1 at end of stream; use
                        // closes both streams even when a read or write fails.
                        while (-1 != fis.read(buffer).also {
                                    read = it
                                }) {
                            fos.write(buffer, 0, read)
                        }
                        fos.flush()
                    }
                }
                withContext(context = Dispatchers.Main) {
                    val shareIntent = Intent()
                    shareIntent.type = "audio/x-mpeg"
                    // FileProvider.getUriForFile throws unless this authority and the copied
                    // folder are declared for the provider.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@PlayActivity, "com.lanralix.android.voicechanger.provider", file))
                    shareIntent.action = Intent.ACTION_SEND
                    // Shared as a content URI so the receiving app can read a file in this app's
                    // storage.
                    startActivity(Intent.createChooser(shareIntent, "分享音频"))
                }
            }

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant retries the share; a denial leaves it.
        if (requestCode == WRITE_PERMISSION_REQUEST && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED && mIsShare) {
            shareAudio()
        }
    }

    override fun onBackPressed() {
        // The screen is finished first; tracking and the refresh event still run in this call.
        super.onBackPressed()
        if (mIsFromRecord) {
            // The tracked value is the label from getAudioType, or empty for an unknown type.
            TrackUtils.logEvent("event_audio_type", getAudioType(mVoiceEntity.type))
            EventBus.getDefault().post(MainRefreshEvent())
        }
    }

    private fun playAudio() {
        mIsPlaying = true
        findViewById<AppCompatImageView>(R.id.play_view).setImageResource(R.drawable.icon_stop)
        // A previous player is stopped while it is still playing; a finished one is released too
        // before being replaced.
        if (mMediaPlayer != null && mMediaPlayer?.isPlaying == true) {
            mMediaPlayer?.stop()
            mMediaPlayer?.reset()
            mMediaPlayer?.release()
            mMediaPlayer = null
        }
        mMediaPlayer?.release()
        mMediaPlayer = MediaPlayer()
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener for it.
        mMediaPlayer?.setOnErrorListener(object : OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                XLog.d("what=$what")
                return true
            }

        })
        mMediaPlayer?.setOnCompletionListener(object : OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                // Resets the flag and icon so the button reads as play once the audio ends.
                mIsPlaying = false
                findViewById<AppCompatImageView>(R.id.play_view).setImageResource(R.drawable.icon_play)
            }
        })
        // prepare runs synchronously on the main thread, so start only follows once the file at
        // mAudioPath is opened.
        mMediaPlayer?.reset()
        mMediaPlayer?.setDataSource(mAudioPath)
        mMediaPlayer?.prepare()
        mMediaPlayer?.start()
    }

    /**
     * The icon and flag always switch to play, but the player is only torn down if it is still
     * playing; a finished one is kept until playAudio or onDestroy releases it.
     */
    private fun stopAudio() {
        mIsPlaying = false
        findViewById<AppCompatImageView>(R.id.play_view).setImageResource(R.drawable.icon_play)
        if (mMediaPlayer != null && mMediaPlayer?.isPlaying == true) {
            mMediaPlayer?.stop()
            mMediaPlayer?.reset()
            mMediaPlayer?.release()
            mMediaPlayer = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases a player still held, such as one that finished playing or is playing when the
        // screen closes.
        mMediaPlayer?.release()
    }

    /**
     * Maps the same 0 to 7 type codes used in initData to fixed labels for tracking, returning an
     * empty string for any other code.
     */
    private fun getAudioType(audioType: Int): String {
        return when (audioType) {
            0 -> "原声"
            1 -> "萝莉"
            2 -> "大叔"
            3 -> "惊悚"
            4 -> "搞怪"
            5 -> "空灵"
            6 -> "机器人"
            7 -> "合唱"

            else -> {
                ""
            }
        }
    }

    companion object {
        /**
         * Key for the JSON-encoded VoiceEntity that initData reads.
         */
        const val AUDIO_ENTITY = "com.lanralix.android.voicechanger.player.AUDIO_ENTITY"
        const val AUDIO_FROM = "com.lanralix.android.voicechanger.player.ADUIO_FROM"
        const val FROM_RECORD = "com.lanralix.android.voicechanger.player.FROM_RECORD"
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
         */
        const val WRITE_PERMISSION_REQUEST = 0x65
    }
}
