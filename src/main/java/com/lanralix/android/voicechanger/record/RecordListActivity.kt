/*
 * Shows the saved voice recordings newest first, lets the user open one in the player or delete
 * it, and places a banner ad below the list. onCreate builds the list view and adapter, then
 * initData loads rows from the ObjectBox store on an IO coroutine and hands them to the adapter on
 * the main thread. mVoiceList is shared by the load, the delete callback and the event-bus
 * handler, and each change to it is followed by notifyDataSetChanged. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy, so VoiceMessage events can drop a recording
 * from the list.
 */
package com.lanralix.android.voicechanger.record

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.drakeet.multitype.MultiTypeAdapter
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
import com.lanralix.android.voicechanger.entity.VoiceEntity
import com.lanralix.android.voicechanger.entity.VoiceEntity_
import com.lanralix.android.voicechanger.entity.VoiceMessage
import com.lanralix.android.voicechanger.play.PlayActivity
import com.lanralix.android.voicechanger.utils.FastClickUtil
import com.lanralix.android.voicechanger.utils.TrackUtils
import io.objectbox.Box
import kotlinx.android.synthetic.main.activity_record_list.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RecordListActivity : ScopedAppActivity(), HistoryViewBinder.HistoryItemClickListener {
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Both the query in initData and the delete in onDelete go through this box of stored
     * VoiceEntity rows.
     */
    val mVoiceEntityBox: Box<VoiceEntity> = ObjectBox.boxStore.boxFor(VoiceEntity::class.java)
    /**
     * Replaced by the query result in initData and then given to the adapter as its items, so
     * later removals here show up once the adapter is notified.
     */
    var mVoiceList: MutableList<VoiceEntity> = mutableListOf()
    /**
     * Assigned in initView, which onCreate runs before initData, so the coroutine's main-thread
     * block finds it set.
     */
    lateinit var mMultiTypeAdapter: MultiTypeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_list)
        ImmersionBar.with(this).apply {
            statusBarColor("#FFFFFF")
            statusBarDarkFont(true)
        }.init()
        // The isRegistered check keeps register from being called twice for the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // initView must create the adapter and attach it to the RecyclerView before initData's
        // results arrive.
        initView()
        initData()
        initBannerAD()
    }


    private fun initView() {
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        history_audio_recycler_view.layoutManager = linearLayoutManager
        mMultiTypeAdapter = MultiTypeAdapter()
        // HistoryViewBinder renders each VoiceEntity item and reports clicks and deletes back to
        // this activity as its listener.
        mMultiTypeAdapter.register(VoiceEntity::class.java, HistoryViewBinder(this))
        history_audio_recycler_view.adapter = mMultiTypeAdapter

        history_back_view.setOnClickListener {
            // FastClickUtil gates repeated taps so a burst of clicks does not call finish more
            // than once.
            if (FastClickUtil.isNotFastClick()) {
                finish()
            }
        }
    }


    private fun initBannerAD() {
        val adView = AdView(this)
        val adRequest = AdRequest.Builder().build()
        adView.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
        adView.adSize = adSize
        // The ad sits in the placeholder layout, whose visibility initData later switches together
        // with the list.
        record_ads_place_layout.addView(adView)
        adView.loadAd(adRequest)
        // This listener only logs each ad lifecycle callback; it does not change the layout.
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


    private fun initData() {
        try {
            launch(Dispatchers.IO) {
                // The query sorts by createdAt descending, so the newest recording comes first,
                // and find returns every stored row.
                mVoiceList = mVoiceEntityBox.query().orderDesc(VoiceEntity_.createdAt).build().find()
                // View changes must run on the main thread, so the result is applied after
                // switching back from IO.
                withContext(Dispatchers.Main) {
                    if (mVoiceList.isNotEmpty()) {
                        history_audio_recycler_view.visibility = View.VISIBLE
                        mMultiTypeAdapter.items = mVoiceList
                        record_ads_place_layout.visibility = View.VISIBLE
                        mMultiTypeAdapter.notifyDataSetChanged()
                    } else {
                        // An empty store hides both the list and the ad area, so no empty list or
                        // lone banner is shown.
                        record_ads_place_layout.visibility = View.GONE
                        history_audio_recycler_view.visibility = View.GONE
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            history_audio_recycler_view.visibility = View.GONE
        }

    }

    /**
     * Creates an interstitial ad and loads it; when loading finishes, it is shown only if isLoaded
     * is true and mIsStop is false.
     */
    private fun initAds() {
        //初始化广告
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                XLog.d("MainActivity mInterstitialAd onAdLoaded")
                if (mInterstitialAd.isLoaded) {
                    if (!mIsStop) {
                        mInterstitialAd.show()
                    }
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
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * 文件item点击
     */
    override fun onClick(voiceEntity: VoiceEntity) {
        // The entity travels as a Gson JSON string under PlayActivity.AUDIO_ENTITY, so the player
        // has to parse it back from that extra.
        val intent = Intent(this, PlayActivity::class.java)
        intent.putExtra(PlayActivity.AUDIO_ENTITY, Gson().toJson(voiceEntity))
        startActivity(intent)
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so the list and adapter can be
     * changed directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVoiceMessage(voiceMessage: VoiceMessage) {
        val voiceId = voiceMessage.voiceId
        // This is a linear search by id. The break stops the loop right after the removal, because
        // going on over a list changed mid-iteration would throw ConcurrentModificationException.
        // If no id matches, the list stays unchanged.
        for (voiceEntity in mVoiceList) {
            if (voiceId == voiceEntity.id) {
                mVoiceList.remove(voiceEntity)
                mMultiTypeAdapter.notifyDataSetChanged()
                break
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in onCreate so the bus no longer holds this activity after it is
        // destroyed.
        EventBus.getDefault().unregister(this)
    }

    override fun onDelete(voiceEntity: VoiceEntity) {
        // Logs an analytics event for the delete before the removal starts.
        TrackUtils.logEvent("event_delete")
        // The row is deleted from the store on IO first. Only after that is the item removed from
        // the in-memory list and the adapter refreshed on the main thread.
        launch(Dispatchers.IO) {
            mVoiceEntityBox.remove(voiceEntity.id)
            withContext(Dispatchers.Main) {
                mVoiceList.remove(voiceEntity)
                mMultiTypeAdapter.notifyDataSetChanged()
            }
        }
    }

}
