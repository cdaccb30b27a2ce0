/*
 * Records microphone audio, applies a chosen voice effect and stores the result as an MP3 entry in
 * an ObjectBox box, with a drawer of share, feedback, rating and store links around it. The main
 * button checks the storage and then the microphone permission, then toggles recording. While
 * recording, an IO coroutine writes raw PCM until the shared flag mIsStartRecord is cleared. After
 * that the PCM becomes a WAV, the native changeVoice applies the effect, Mp3Encoder produces the
 * MP3, and the entity is stored. The stored id waits in mVoiceId until the name dialog calls back
 * changeVoiceName or cancel, and the dialog is held back to onStart while the activity is stopped.
 */
package com.lanralix.android.voicechanger.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import androidx.recyclerview.widget.GridLayoutManager
import com.drakeet.multitype.MultiTypeAdapter
import com.elvishew.xlog.XLog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.lxj.xpopup.XPopup
import com.lanralix.android.voicechanger.BuildConfig
import com.lanralix.android.voicechanger.R
import com.lanralix.android.voicechanger.app.ObjectBox
import com.lanralix.android.voicechanger.app.ScopedAppActivity
import com.lanralix.android.voicechanger.entity.VoiceEntity
import com.lanralix.android.voicechanger.entity.VoiceType
import com.lanralix.android.voicechanger.play.PlayActivity
import com.lanralix.android.voicechanger.record.AudioNameDialogFragment
import com.lanralix.android.voicechanger.record.RecordListActivity
import com.lanralix.android.voicechanger.setting.WebActivity
import com.lanralix.android.voicechanger.utils.FastClickUtil
import com.lanralix.android.voicechanger.utils.FileUtil
import com.lanralix.android.voicechanger.utils.Mp3Encoder
import com.lanralix.android.voicechanger.utils.PcmToWavUtil
import com.lanralix.android.voicechanger.utils.SharedPreferenceUtil
import com.lanralix.android.voicechanger.utils.TrackUtils
import io.objectbox.Box
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.fmod.FMOD


/**
 * Also acts as the grid's selection listener, so taps on voice-type cells arrive in
 * onVoiceTypeSelected.
 */
class MainActivity : ScopedAppActivity(), VoiceTypeItemBinder.VoiceTypeSelectedListener {


    companion object {

        /**
         * Runs once when the class is first initialized, so the libraries behind the external
         * changeVoice and FMOD are loaded before any instance calls them.
         */
        init {
            System.loadLibrary("fmod")
            System.loadLibrary("fmodL")
            System.loadLibrary("json")
            System.loadLibrary("native-lib")
        }
    }

    /**
     * Holds the id of the chosen VoiceType (0 to 7, as built in initData); saveVoice passes it
     * both to the native effect and to the stored entity.
     */
    private var mSelectedVoiceType: Int = 0
    /**
     * Read by the recording loop on the IO dispatcher and set on the main thread; the create
     * button and the permission callbacks use it to choose between startRecord and stopRecord.
     */
    private var mIsStartRecord = false

    /**
     * Wall-clock milliseconds around the capture loop; their difference is both the stored
     * duration and the input to the one-second minimum check.
     */
    private var mStartTime = 0L
    private var mStopTime = 0L

    /**
     * Id that box.put assigned to the last saved entity; changeVoiceName loads and renames that
     * record.
     */
    private var mVoiceId: Long = 0

    /**
     * Set when a save finishes while the activity is stopped, so onStart can show the name dialog
     * later and clear the flag.
     */
    private var mIsNameDialogPending = false

    //设置采样频率
    private val frequency = 44100
    //设置声道配置
    private val channelConfiguration = AudioFormat.CHANNEL_IN_MONO
    //设置音频采样精度
    private val audioEncoding = AudioFormat.ENCODING_PCM_16BIT

    /**
     * Native effect: reads the WAV at originalPath, applies voiceType and writes the result to
     * savePath; it is called on an IO coroutine.
     */
    private external fun changeVoice(originalPath: String, voiceType: Int, savePath: String)

    private val mMultiTypeAdapter = MultiTypeAdapter()

    private lateinit var mVoiceTypeItemBinder: VoiceTypeItemBinder

    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * ObjectBox box for saved recordings, opened when the activity is constructed.
     */
    val mVoiceEntityBox: Box<VoiceEntity> = ObjectBox.boxStore.boxFor(VoiceEntity::class.java)


    /**
     * setContentView must run before initView and initData because both reach views through
     * synthetic properties; FMOD.init here is matched by FMOD.close in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        FMOD.init(this)
        // White status bar with dark icons so they stay readable against it.
        ImmersionBar.with(this)
            .statusBarColor("#FFFFFF")
            .statusBarDarkFont(true)
            .init()
        initView()
        initData()
        initBannerAD()
    }

    private fun initView() {

        main_audio_history_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                startActivity(Intent(this, RecordListActivity::class.java))
            }
        }

        main_menu_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                drawer.open()
            }
        }

        // Storage permission is checked first and the microphone second; a missing one is
        // requested, and onRequestPermissionsResult resumes the same chain by request code.
        main_create_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                if (PermissionChecker.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (PermissionChecker.checkSelfPermission(
                            this,
                            Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        if (mIsStartRecord) {
                            stopRecord()
                        } else {
                            startRecord()
                        }
                    } else {
                        // Request code 1002 routes the answer to the microphone branch in
                        // onRequestPermissionsResult, and 1001 to the storage branch.
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.RECORD_AUDIO),
                            1002
                        )
                    }
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1001
                    )
                }
            }
        }

        // Joins the app name, the build's version name and a localized suffix, separated by
        // spaces.
        setting_version_view.text =
            resources.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME + " " +
                    resources.getString(R.string.str_version)

        setting_privacy_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                startActivity(Intent(this, WebActivity::class.java))
            }
        }

        setting_share_friend_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackUtils.logEvent("event_tell_friend")
                shareToFriendByMessage()
            }
        }

        setting_feed_back_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackUtils.logEvent("event_feed_back")
                feedBack()
            }
        }

        setting_rate_us_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackUtils.logEvent("event_rate_us")
                showRatingDialog()
            }
        }

        setting_more_app_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackUtils.logEvent("event_more_app")
                val intent = Intent(Intent.ACTION_VIEW)
                // Limiting the intent to the Play Store package keeps the market search from
                // opening in another app.
                intent.data = Uri.parse("market://search?q=pub:Example Studio")
                intent.setPackage("com.android.vending")
                startActivity(intent)
            }
        }

    }

    /**
     * Opens this app's system details screen, used when a permission was denied and the system
     * will no longer ask for it.
     */
    private fun gotoSetting(context: Context) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.parse("package:" + context.packageName)
        intent.data = uri
        context.startActivity(intent)
    }


    /**
     * The confirm action opens this app's Play Store page and stores is_rating, which keeps
     * initData from offering the dialog again; the cancel action does nothing.
     */
    private fun showRatingDialog() {
        XPopup.Builder(this)
            .asConfirm(getString(R.string.str_thank_title), getString(R.string.str_thank_to_use),
                getString(R.string.str_cancel), getString(R.string.str_zhichi),
                {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.lanralix.android.voicechanger")
                    intent.setPackage("com.android.vending")
                    startActivity(intent)
                    SharedPreferenceUtil.put("is_rating", true)
                }, {

                }, false
            )
            .show()
    }

    /**
     * Builds an interstitial whose listener shows it as soon as it loads, then requests it on the
     * main dispatcher after a one-second delay.
     */
    private fun initAds() {
        mInterstitialAd = InterstitialAd(this).apply {
            adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
            adListener = object : AdListener() {

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    XLog.d("MainActivity mInterstitialAd onAdLoaded")
                    // Showing only while mIsStop is false keeps a late load from popping up over a
                    // stopped activity.
                    if (mInterstitialAd.isLoaded && !mIsStop) {
                        mInterstitialAd.show()
                    }
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    XLog.d("MainActivity  mInterstitialAd onAdClosed")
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
            }
        }

        launch(Dispatchers.Main) {
            delay(1000)
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        }

    }

    /**
     * Creates the banner in code and adds it to the placeholder layout before it is loaded.
     */
    private fun initBannerAD() {
        val adView = AdView(this).apply {
            adUnitId = "YOUR_BANNER_AD_UNIT_ID"
            adSize = this@MainActivity.adSize
        }
        main_ads_place_layout.addView(adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Fills the voice-type grid and updates the launch counter that decides when to ask for a
     * rating.
     */
    private fun initData() {
        val voiceTypeDataList = listOf(
            VoiceType(
                0,
                getString(R.string.str_yuansheng),
                R.drawable.audio_yuansheng
            ),
            VoiceType(
                1,
                getString(R.string.str_luoli),
                R.drawable.audio_luoli
            ),
            VoiceType(
                2,
                getString(R.string.str_dashu),
                R.drawable.audio_dashu
            ),
            VoiceType(
                3,
                getString(R.string.str_jingsnog),
                R.drawable.audio_jingsong
            ),
            VoiceType(
                4,
                getString(R.string.str_gaoguai),
                R.drawable.audio_gaoguai
            ),
            VoiceType(
                5,
                getString(R.string.str_kongling),
                R.drawable.audio_kongling
            ),
            VoiceType(
                6,
                getString(R.string.str_jiqiren),
                R.drawable.audio_robot
            ),
            VoiceType(
                7,
                getString(R.string.str_hechang),
                R.drawable.audio_hechang
            )
        )
        // The first field of each VoiceType is the id that onVoiceTypeSelected stores and that the
        // native effect receives.
        mMultiTypeAdapter.items = voiceTypeDataList

        mVoiceTypeItemBinder = VoiceTypeItemBinder(this)
        mMultiTypeAdapter.register(VoiceType::class.java, mVoiceTypeItemBinder)
        main_voice_type_recycler_view.adapter = mMultiTypeAdapter
        // Three columns: the eight types fill rows of 3, 3 and 2.
        main_voice_type_recycler_view.layoutManager = GridLayoutManager(this, 3)


        //记录APP的开启次数
        var startCount = SharedPreferenceUtil.getInt("start_count")
        // A missing or reset counter counts as launch 1, so the saved value climbs 2, 3, 4, 5 over
        // the first launches.
        if (startCount <= 0) {
            startCount = 1
        }
        //第5次的时候显示评价，并且用户没评价过
        if (startCount == 5) {
            // On launch 5 the dialog shows only if the user has not rated; the counter then moves
            // to 6, and if is_rating is already set it stays at 5.
            if (!SharedPreferenceUtil.getBoolean("is_rating")) {
                SharedPreferenceUtil.put("start_count", startCount + 1)
                showRatingDialog()
            }
        } else if (startCount > 5) {
            // Any value above 5 resets to 0, which the next launch treats as 1, so the count
            // starts over.
            SharedPreferenceUtil.put("start_count", 0)
        } else {
            SharedPreferenceUtil.put("start_count", startCount + 1)
        }
    }

    /**
     * Shows a name dialog deferred by saveVoice while the activity was stopped, since showing the
     * fragment then is avoided.
     */
    override fun onStart() {
        super.onStart()
        if (mIsNameDialogPending) {
            mIsNameDialogPending = false
            showAudioNameDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        FMOD.close()
    }

    /**
     * Shares a text message made of a localized phrase and the Play Store link through the system
     * chooser.
     */
    private fun shareToFriendByMessage() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
        intent.putExtra(
            Intent.EXTRA_TEXT,
            resources.getString(R.string.str_found_a_good_app) +
                    "https://play.google.com/store/apps/details?id=com.lanralix.android.voicechanger"
        )
        intent.type = "text/plain"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(Intent.createChooser(intent, resources.getString(R.string.app_name)))
    }

    /**
     * Prepares a feedback email whose subject carries the version name; when no app can handle the
     * intent, the tap does nothing.
     */
    private fun feedBack() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "plain/text"
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            resources.getString(R.string.app_name) + " [V" + BuildConfig.VERSION_NAME + "] " + resources.getString(
                R.string.str_feed_back
            )
        )
        // Arguments fill email_content in this order: device model, the literal platform name, app
        // version, OS release.
        val content = String.format(
            resources.getString(R.string.email_content),
            Build.MODEL,
            "Android",
            BuildConfig.VERSION_NAME,
            Build.VERSION.RELEASE
        )
        intent.putExtra(
            Intent.EXTRA_TEXT,
            content
        )
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(
                Intent.createChooser(
                    intent,
                    getString(R.string.str_feed_back)
                )
            )
        }
    }

    /**
     * Updates the UI on the main thread, then does the capture on the IO dispatcher so the
     * blocking read loop stays off the UI thread.
     */
    private fun startRecord() {
        mStartTime = 0
        mStopTime = 0
        mIsStartRecord = true
        // Voice-type taps are blocked while recording; showRecordResult, cancel or the too-short
        // branch turn them back on.
        mVoiceTypeItemBinder.setCanClick(false)
        main_record_audio_chronometer_view.visibility = View.VISIBLE
        main_create_view.setImageResource(R.drawable.home_icon_record)
        main_create_view.setBackgroundResource(R.drawable.home_record_bg)
        TrackUtils.logEvent("event_record")
        launch(Dispatchers.IO) {
            val pcmFileDirPath =
                getExternalFilesDir("voice-record")?.canonicalPath.toString() + File.separator + "pcm"
            // Millisecond timestamps name the file, so an existing file is replaced only if two
            // recordings start within the same millisecond.
            val pcmFileName = System.currentTimeMillis().toString() + ".pcm"
            val pcmFile: File = File(pcmFileDirPath, pcmFileName)
            if (!pcmFile.exists()) {
                pcmFile.parentFile.mkdirs()
                pcmFile.createNewFile()
            } else {
                pcmFile.delete()
                pcmFile.createNewFile()
            }
            // The smallest buffer the device accepts for 44100 Hz mono 16-bit; the same size
            // serves as the AudioRecord buffer and as the chunk size of each read.
            val bufferSize = AudioRecord.getMinBufferSize(
                frequency,
                channelConfiguration,
                audioEncoding
            )//计算最小缓冲区
            val audioRecord: AudioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                frequency,
                channelConfiguration,
                audioEncoding,
                bufferSize
            )//创建audioRecord对象
            val buffer = ByteArray(bufferSize)//创建缓冲区
            val pcmOutputStream =
                FileOutputStream(pcmFile)//将数据从audioRecord中写入的文件；若文件不存在，会自动创建

            XLog.d("开始录音")
            // Set on the IO thread just before capture starts, overwriting the 0 written on the
            // main thread.
            mStartTime = System.currentTimeMillis()
            // The chronometer is a view, so it is reset to zero and started on the main thread.
            withContext(Dispatchers.Main) {
                main_record_audio_chronometer_view.base = SystemClock.elapsedRealtime()
                main_record_audio_chronometer_view.start()
            }
            audioRecord.startRecording()//开始录制

            // This loop runs on the IO dispatcher until stopRecord() clears mIsStartRecord on the
            // main thread, or the activity's scope is cancelled; only the bytes that read returns
            // are written.
            while (mIsStartRecord && isActive) {
                val read = audioRecord.read(buffer, 0, bufferSize)
                // A negative error code writes nothing.
                if (read > 0) {
                    pcmOutputStream.write(buffer, 0, read)//将buffer中的音频数据写入文件
                    pcmOutputStream.flush()//刷新流
                }
            }
            // The loop has exited, so this marks when stopRecord took effect plus at most one
            // pending read.
            mStopTime = System.currentTimeMillis()
            XLog.d("录音结束 录音pcm地址为 " + pcmFile.canonicalPath)

            // Integer division: 999 ms gives 0 and is discarded with a snackbar, while 1000 ms
            // gives 1 and is kept; the recorder is released and the stream closed on both
            // branches.
            if ((mStopTime - mStartTime) / 1000 < 1) {
                audioRecord.stop()
                audioRecord.release()
                pcmOutputStream.close()
                withContext(Dispatchers.Main) {
                    mVoiceTypeItemBinder.setCanClick(true)
                    main_record_audio_chronometer_view.visibility = View.INVISIBLE
                    main_create_view.setImageResource(R.drawable.home_icon_microphone)
                    main_create_view.setBackgroundResource(R.drawable.home_bg_microphone)
                    Snackbar.make(
                        main_create_view,
                        getString(R.string.s_record_time_is_not_enough),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            } else {
                audioRecord.stop()
                audioRecord.release()

                pcmOutputStream.close()

                // Runs on the same IO coroutine, so conversion, the effect and saving all happen
                // off the main thread.
                pcmToWav(pcmFile.canonicalPath)
            }
        }
    }

    /**
     * Only clears the flag and stops the chronometer; the IO loop notices the flag, exits and does
     * the cleanup and conversion itself.
     */
    private fun stopRecord() {
        mIsStartRecord = false
        main_record_audio_chronometer_view.stop()
    }

    /**
     * Wraps the PCM in a WAV file with a millisecond-named path; only on success does saving
     * continue, otherwise a log line is the only outcome.
     */
    private fun pcmToWav(pcmPath: String) {

        val wavFileDirPath =
            getExternalFilesDir("voice-record")?.canonicalPath.toString() + File.separator + "wav"
        val wavFileName = System.currentTimeMillis().toString() + ".wav"
        val wavFile = File(wavFileDirPath, wavFileName)
        if (!wavFile.exists()) {
            wavFile.parentFile.mkdirs()
            wavFile.createNewFile()
        } else {
            wavFile.delete()
            wavFile.createNewFile()
        }

        val result =
            PcmToWavUtil.pcmToWav(
                pcmPath,
                wavFile.canonicalPath,
                1, // the channel count of CHANNEL_IN_MONO
                frequency
            )
        if (result >= 0) {
            XLog.d("pcm 转换为wav 成功 路径为" + wavFile.canonicalPath)
            saveVoice(pcmPath, wavFile.canonicalPath)
        } else {
            XLog.d("pcm 转换为wav 失败")
        }
    }

    /**
     * The duration is computed before launching, from the timestamps the recording coroutine left
     * behind.
     */
    private fun saveVoice(pcmPath: String, audioPath: String) {
        val audioDuration = mStopTime - mStartTime
        launch(Dispatchers.IO) {
            // Arguments run in order, so the WAV size is read before changeAudio deletes that
            // file; the name is the part after the last slash, for example "12345.wav".
            val audioEntity = VoiceEntity(
                0,
                mSelectedVoiceType,
                audioPath.substring(audioPath.lastIndexOf("/") + 1),
                pcmPath,
                audioPath,
                audioDuration,
                FileUtil.formatFileSize(File(audioPath).length()),
                changeAudio(audioPath, mSelectedVoiceType),
                System.currentTimeMillis()
            )
            // After this the PCM and WAV are both gone, and only the MP3 path returned by
            // changeAudio points to a file.
            File(pcmPath).delete()
            mVoiceEntityBox.put(audioEntity)
            // put assigns the id for a new entity created with id 0, so reading it here gives the
            // stored record's id.
            mVoiceId = audioEntity.id

            // The name dialog is a fragment and must be shown on the main thread.
            withContext(Dispatchers.Main) {
                // While the activity is stopped the name dialog waits for onStart.
                if (!mIsStop) {
                    showAudioNameDialog()
                } else {
                    mIsNameDialogPending = true
                }
            }
        }
    }


    /**
     * Applies the effect into a temporary WAV, encodes it to an MP3 beside it, deletes both WAVs
     * and returns the MP3 path; it blocks, so it runs on the IO dispatcher.
     */
    private fun changeAudio(audioPath: String, voiceType: Int): String {
        val changedWavFileDirPath =
            getExternalFilesDir("voice-record")?.canonicalPath.toString() + File.separator + "changed"
        // One timestamp serves both names, so the temporary WAV and the MP3 share a base name,
        // such as 12345.wav and 12345.mp3.
        val changedWavFileTime = System.currentTimeMillis()
        val changedWavFileName = changedWavFileTime.toString() + ".wav"
        val changedWavFile = File(changedWavFileDirPath, changedWavFileName)
        if (!changedWavFile.exists()) {
            changedWavFile.parentFile.mkdirs()
            changedWavFile.createNewFile()
        } else {
            changedWavFile.delete()
            changedWavFile.createNewFile()
        }

        // Blocks until the native code has written the changed WAV, which the encoder reads next.
        changeVoice(audioPath, voiceType, changedWavFile.canonicalPath)

        XLog.d("变声完成地址为" + changedWavFile.canonicalPath)

        val changedMp3File =
            File(changedWavFileDirPath, changedWavFileTime.toString() + ".mp3")

        if (!changedMp3File.exists()) {
            changedMp3File.createNewFile()
        }

        // The encoder has to be used in the order init, encode, destroy; encode receives true here
        // because the channel configuration is mono.
        Mp3Encoder.init(
            changedWavFile.canonicalPath,
            channelConfiguration,
            frequency,
            changedMp3File.canonicalPath,
            true
        )
        Mp3Encoder.encode(channelConfiguration == AudioFormat.CHANNEL_IN_MONO)

        changedWavFile.delete()
        File(audioPath).delete()
        Mp3Encoder.destroy()

        return changedMp3File.canonicalPath

    }

    private fun showAudioNameDialog() {
        AudioNameDialogFragment().show(supportFragmentManager, "AudioNameDialogFragment")
    }

    /**
     * Continues the create-button chain after the system dialog: a granted storage answer moves on
     * to the microphone check, and a granted microphone answer starts or stops recording.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (PermissionChecker.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (mIsStartRecord) {
                        stopRecord()
                    } else {
                        startRecord()
                    }
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        1002
                    )
                }
            } else {
                // After a denial, a false rationale means the system will not ask again, so the
                // user is sent to app settings; otherwise a snackbar explains the need.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    gotoSetting(this)
                } else {
                    Snackbar.make(
                        main_create_view,
                        getString(R.string.s_open_write_permission),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }
        }
        if (requestCode == 1002) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mIsStartRecord) {
                    stopRecord()
                } else {
                    startRecord()
                }
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.RECORD_AUDIO
                    )
                ) {
                    gotoSetting(this)
                } else {
                    Snackbar.make(
                        main_create_view,
                        getString(R.string.s_open_write_permission),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Runs on IO: loads the entity saved by saveVoice and gives it a name; null yields a
     * twelve-digit minute timestamp plus ".mp3", and "hello" yields "hello.mp3".
     */
    fun changeVoiceName(voiceName: String?) {
        launch(Dispatchers.IO) {
            val voiceEntity = mVoiceEntityBox.get(mVoiceId)
            if (voiceName == null) {
                voiceEntity.name = SimpleDateFormat("yyyyMMddHHmm").format(Date()) + ".mp3"
            } else {
                voiceEntity.name = "$voiceName.mp3"
            }
            mVoiceEntityBox.put(voiceEntity)
            // The play screen is opened and the main UI reset from the main thread once the
            // renamed entity is stored.
            withContext(Dispatchers.Main) {
                showRecordResult(voiceEntity)
            }
        }
    }

    /**
     * Puts the main screen back in its idle state without opening the play screen; the saved
     * entity keeps its earlier name.
     */
    fun cancel() {
        mVoiceTypeItemBinder.setCanClick(true)
        main_record_audio_chronometer_view.visibility = View.INVISIBLE
        main_create_view.setImageResource(R.drawable.home_icon_microphone)
        main_create_view.setBackgroundResource(R.drawable.home_bg_microphone)
    }

    /**
     * Sends the entity as JSON to PlayActivity marked as coming from a recording, then resets the
     * main screen to idle.
     */
    private fun showRecordResult(it: VoiceEntity) {
        TrackUtils.logEvent("event_record_success")
        TrackUtils.logEvent("event_audio_type", it.type.toString())
        val intent = Intent(this, PlayActivity::class.java)
        intent.putExtra(PlayActivity.AUDIO_ENTITY, Gson().toJson(it))
        intent.putExtra(
            PlayActivity.AUDIO_FROM,
            PlayActivity.FROM_RECORD
        )
        startActivity(intent)
        mVoiceTypeItemBinder.setCanClick(true)
        main_record_audio_chronometer_view.visibility = View.INVISIBLE
        main_create_view.setImageResource(R.drawable.home_icon_microphone)
        main_create_view.setBackgroundResource(R.drawable.home_bg_microphone)
    }

    /**
     * Ignored while recording so that the effect applied after capture matches the selection in
     * place when recording started.
     */
    override fun onVoiceTypeSelected(type: Int) {
        if (mIsStartRecord) {
            return
        }
        mSelectedVoiceType = type
        mVoiceTypeItemBinder.setSelectedVoiceType(type)
        // The whole grid is redrawn so the previously selected cell also drops its highlight.
        mMultiTypeAdapter.notifyDataSetChanged()
    }
}
