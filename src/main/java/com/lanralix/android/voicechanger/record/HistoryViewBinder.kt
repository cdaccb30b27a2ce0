/*
 * Renders each VoiceEntity as a row of a MultiType RecyclerView list. `onCreateViewHolder`
 * inflates the row layout, and the ViewHolder looks up its child views once. `onBindViewHolder`
 * then fills in the name, creation time, duration, an icon for the voice type, a background picked
 * by position and the size of the changed-voice file on disk. Row taps and delete-icon taps go to
 * the HistoryItemClickListener passed in by the owner, but only when FastClickUtil lets the click
 * through.
 */
package com.lanralix.android.voicechanger.record

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewBinder
import com.lanralix.android.voicechanger.R
import com.lanralix.android.voicechanger.entity.VoiceEntity
import com.lanralix.android.voicechanger.utils.FastClickUtil
import com.lanralix.android.voicechanger.utils.FileUtil
import java.io.File
import java.text.SimpleDateFormat

class HistoryViewBinder(private val itemClickListener: HistoryItemClickListener) : ItemViewBinder<VoiceEntity, HistoryViewBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: VoiceEntity) {
        holder.audioNameView.text = item.name
        // A new formatter is built on each bind and uses the device's default locale and time
        // zone, with a 24-hour clock and minute precision.
        holder.audioCreatedView.text = SimpleDateFormat("yyyy-MM-dd HH:mm").format(item.createdAt)
        holder.audioTimeView.text = holder.itemView.resources.getString(R.string.str_time) + ":" + FileUtil.convertTimeToStr(item.audioTime)
        // Types 0 to 7 each have an icon; any other value sets nothing, so a recycled holder keeps
        // the icon from the row it showed before.
        when (item.type) {
            0 -> {
                holder.audioTypeView.setImageResource(R.drawable.audio_yuansheng)
            }
            1 -> {
                holder.audioTypeView.setImageResource(R.drawable.audio_luoli)
            }
            2 -> {
                holder.audioTypeView.setImageResource(R.drawable.audio_dashu)
            }
            3 -> {
                holder.audioTypeView.setImageResource(R.drawable.audio_jingsong)
            }
            4 -> {
                holder.audioTypeView.setImageResource(R.drawable.audio_gaoguai)
            }
            5 -> {
                holder.audioTypeView.setImageResource(R.drawable.audio_kongling)
            }
            6 -> {
                holder.audioTypeView.setImageResource(R.drawable.audio_robot)
            }
            7 -> {
                holder.audioTypeView.setImageResource(R.drawable.audio_hechang)
            }
        }
        // Five backgrounds repeat down the list, so position 7 gives 7 % 5 = 2 and gets
        // voice_bg_3. A holder with no position (-1) gives -1 in Kotlin and falls into the last
        // branch.
        if (holder.adapterPosition % 5 == 0) {
            holder.itemView.setBackgroundResource(R.drawable.voice_bg_1)
        } else if (holder.adapterPosition % 5 == 1) {
            holder.itemView.setBackgroundResource(R.drawable.voice_bg_2)
        } else if (holder.adapterPosition % 5 == 2) {
            holder.itemView.setBackgroundResource(R.drawable.voice_bg_3)
        } else if (holder.adapterPosition % 5 == 3) {
            holder.itemView.setBackgroundResource(R.drawable.voice_bg_4)
        } else {
            holder.itemView.setBackgroundResource(R.drawable.voice_bg_5)
        }
        // If the changed-voice file is missing, the size shows as "0B" and the file length is not
        // read.
        val file = File(item.changeVoicePath)
        if (file.exists()) {
            val fileLength = file.length()
            holder.audioSizeView.text = holder.itemView.resources.getString(R.string.str_space) + ":" + FileUtil.formatFileSize(fileLength)
        } else {
            holder.audioSizeView.text = holder.itemView.resources.getString(R.string.str_space) + ":0B"
        }
        // Listeners are set again on every bind, so each closure holds the entity currently shown
        // and a recycled holder never reports the row it showed before.
        holder.itemView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                itemClickListener.onClick(item)
            }
        }
        holder.audioDeleteView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                itemClickListener.onDelete(item)
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // Passing `parent` with attachToRoot false gives the row the parent's layout params and
        // leaves adding the view to the RecyclerView.
        val root: View = inflater.inflate(R.layout.item_audio_main, parent, false)
        return ViewHolder(root)
    }

    /**
     * Implemented by the list's owner: `onClick` receives row taps and `onDelete` receives taps on
     * the delete icon.
     */
    interface HistoryItemClickListener {
        fun onClick(voiceEntity: VoiceEntity)

        fun onDelete(voiceEntity: VoiceEntity)
    }

    /**
     * Looks up the child views once when the holder is created, so binding only sets values and
     * does not search the view tree each time.
     */
    inner class ViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val audioTypeView: AppCompatImageView = root.findViewById(R.id.item_main_audio_type_view)
        val audioNameView: AppCompatTextView = root.findViewById(R.id.item_main_audio_name_view)
        val audioCreatedView: AppCompatTextView = root.findViewById(R.id.item_main_audio_created_view)
        val audioSizeView: AppCompatTextView = root.findViewById(R.id.item_main_audio_size_view)
        val audioTimeView: AppCompatTextView = root.findViewById(R.id.item_main_audio_time_view)
        val audioDeleteView: AppCompatImageView = root.findViewById(R.id.item_main_audio_delete_view)
    }

}
