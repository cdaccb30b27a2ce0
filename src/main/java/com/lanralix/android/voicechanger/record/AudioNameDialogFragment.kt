/*
 * Asks for a name for the recording and hands it to the hosting MainActivity, which must be that
 * class because both callbacks cast `activity` to it. Confirming with a non-empty name closes the
 * dialog and passes the name to `changeVoiceName`, and cancelling calls `cancel()` on the
 * activity.
 */
package com.lanralix.android.voicechanger.record

import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.lanralix.android.voicechanger.R
import com.lanralix.android.voicechanger.main.MainActivity
import com.lanralix.android.voicechanger.widget.GlobalDialogFragment

class AudioNameDialogFragment : GlobalDialogFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val title = getString(R.string.str_save)
        setTitle(title)
        // Back presses and outside taps cannot dismiss it, so the user has to go through the
        // confirm or cancel callbacks.
        isCancelable = false
    }

    override fun onSureClick() {
        super.onSureClick()
        val view: AppCompatEditText = requireView().findViewById(R.id.audio_file_name_view)
        val name = view.text.toString()
        // Only zero-length text is rejected, so a name of spaces still passes; returning here
        // leaves the dialog open for another try.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(activity, getString(R.string.str_filename_is_empty),
                Toast.LENGTH_SHORT).show()
            return
        }
        dismiss()
        (activity as MainActivity).changeVoiceName(name)
    }

    override fun onCancel() {
        super.onCancel()
        (activity as MainActivity).cancel()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_audio_name
    }

}
