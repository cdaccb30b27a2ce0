/*
 * Binds each VoiceType to a row with its name and icon, and marks the row whose type equals the
 * stored selected type with a visible check view and a half-transparent icon. A click reports the
 * item's type to the listener. A caller changes the selection through the setter, then must rebind
 * the rows for the highlight to move.
 */
package com.lanralix.android.voicechanger.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewBinder
import com.lanralix.android.voicechanger.R
import com.lanralix.android.voicechanger.entity.VoiceType
import com.lanralix.android.voicechanger.utils.FastClickUtil

class VoiceTypeItemBinder(private val voiceTypeSelectedListener: VoiceTypeSelectedListener) : ItemViewBinder<VoiceType, VoiceTypeItemBinder.ViewHolder>() {

    /**
     * Starts at 0, so before any call to setSelectedVoiceType an item whose type is 0 shows as
     * selected.
     */
    private var mSelectedVoiceType: Int = 0

    private var mCanClick: Boolean = true

    fun setSelectedVoiceType(type: Int) {
        mSelectedVoiceType = type
    }

    /**
     * Read when a click happens, not at bind time, so a change applies to visible rows without a
     * rebind.
     */
    fun setCanClick(click: Boolean) {
        mCanClick = click
    }

    override fun onBindViewHolder(holder: ViewHolder, item: VoiceType) {
        holder.audioNameView.text = item.name
        holder.audioImageView.setImageResource(item.resourceId)
        if (mSelectedVoiceType == item.type) {
            holder.audioSelectedView.visibility = View.VISIBLE
            holder.audioImageView.alpha = 0.5f
        } else {
            holder.audioSelectedView.visibility = View.GONE
            holder.audioImageView.alpha = 1.0f
        }

        // Set again on each bind, so a recycled holder reports the item it now shows.
        holder.itemView.setOnClickListener {
            // Both checks must pass, or the click is dropped.
            if (FastClickUtil.isNotFastClick() && mCanClick) {
                voiceTypeSelectedListener.onVoiceTypeSelected(item.type)
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.item_voice_type, parent, false)
        return ViewHolder(root)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val audioImageView: AppCompatImageView = itemView.findViewById(R.id.item_record_audio_type_view)
        val audioNameView: AppCompatTextView = itemView.findViewById(R.id.item_record_audio_name_view)
        val audioSelectedView: AppCompatImageView = itemView.findViewById(R.id.item_record_selected_view)
    }

    interface VoiceTypeSelectedListener {
        fun onVoiceTypeSelected(type: Int)
    }
}
