/*
 * Base dialog that supplies a shared frame: a title, a container for subclass content, cancel and
 * OK buttons, and a close icon. onCreateView inflates the frame, onActivityCreated wires the
 * buttons and puts the subclass layout into the container, and onStart sizes the window from the
 * full-screen flag. Cancel or close dismiss the dialog and then call onCancel, while OK only calls
 * onSureClick. The hide and set helpers use requireView, so they work only once the view exists.
 */
package com.lanralix.android.voicechanger.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.elvishew.xlog.XLog
import com.lanralix.android.voicechanger.R

abstract class GlobalDialogFragment : DialogFragment(), View.OnClickListener {

    private lateinit var mView: View

    companion object {
        private val TAG: String = GlobalDialogFragment::class.java.simpleName //log的标签
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XLog.d("$TAG onCreate")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        XLog.d("$TAG onViewCreated")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        XLog.d("$TAG onCreateView")
        // The title feature must be removed before the dialog's content is set, and DialogFragment
        // sets that content only after onCreateView returns.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // attachToRoot is false because DialogFragment places the returned view into the dialog
        // itself.
        mView = inflater.inflate(R.layout.fragment_global, container, false)
        return mView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        XLog.d("$TAG onCreateDialog")
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        XLog.d("$TAG onAttach")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        XLog.d("$TAG onActivityCreated")
        // The view exists by this point, so the requireView lookups in initView will succeed.
        initView()
    }

    private fun initView() {

        requireView().findViewById<AppCompatTextView>(R.id.global_cancel_view).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.global_ok_view).setOnClickListener(this)
        // A layout id of 0 means there is no extra content. Because the layout is inflated with a
        // null parent, its root's XML layout params are dropped and the container's defaults apply
        // instead.
        if (getLayoutId() != 0) {
            requireView().findViewById<FrameLayout>(R.id.global_container_view)
                .addView(View.inflate(context, getLayoutId(), null))
        }

        requireView().findViewById<AppCompatImageView>(R.id.global_close_view).setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        XLog.d("$TAG onStart")
        val dialog: Dialog? = dialog
        if (dialog != null) {
            // The flag is read here, so setFullScreen takes effect only if it is called before
            // onStart.
            if (!mIsFullScreen) {
                val width: Int
                val dm = DisplayMetrics()
                requireActivity().windowManager.defaultDisplay.getMetrics(dm)
                width = dm.widthPixels
                dialog.window?.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                        requireActivity(),
                        R.drawable.white_round_bg
                    )
                )
                // The dialog is 75% of the display width; on a 1080 px screen that is 810 px. Its
                // height wraps the content.
                dialog.window?.setLayout((width * 0.75).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            } else {
                dialog.window?.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                        requireActivity(),
                        R.drawable.white_round_bg
                    )
                )
                dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
    }

    private var mIsFullScreen = false //判断是否填充全屏

    override fun onClick(v: View) {
        // Views are found again on every click and compared by identity.
        if (v === requireView().findViewById<View>(R.id.global_cancel_view) || v === requireView().findViewById<View>(R.id.global_close_view)) {
            dismiss()
            // This is the class's own no-argument hook, not
            // DialogFragment.onCancel(DialogInterface), so a back press or an outside tap does not
            // reach it.
            onCancel()
        }
        if (v === requireView().findViewById<View>(R.id.global_ok_view)) {
            // OK does not dismiss the dialog; closing it is left to onSureClick.
            onSureClick()
        }
    }

    protected fun setFullScreen(isFullScreen: Boolean) {
        mIsFullScreen = isFullScreen
    }

    protected fun hideTitleView() {
        requireView().findViewById<AppCompatTextView>(R.id.global_title_view).visibility = View.GONE
    }

    protected fun hideActionView() {
        requireView().findViewById<LinearLayoutCompat>(R.id.global_action_view).visibility = View.GONE
    }

    protected fun hideCancelView() {
        requireView().findViewById<AppCompatTextView>(R.id.global_cancel_view).visibility = View.GONE
    }

    protected fun hideOkView() {
        requireView().findViewById<AppCompatTextView>(R.id.global_ok_view).visibility = View.GONE
    }

    protected fun setCustomEnable(isCustom: Boolean) {
        // true hides the title and the action row together, and false shows both.
        requireView().findViewById<AppCompatTextView>(R.id.global_title_view).visibility = if (isCustom) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayoutCompat>(R.id.global_action_view).visibility = if (isCustom) View.GONE else View.VISIBLE
    }

    protected open fun setTitle(text: String) {
        requireView().findViewById<AppCompatTextView>(R.id.global_title_view).text = text
    }

    open fun setCancelTitle(text: String) {
        requireView().findViewById<AppCompatTextView>(R.id.global_cancel_view).text = text
    }

    protected open fun setOkText(text: String) {
        requireView().findViewById<AppCompatTextView>(R.id.global_ok_view).text = text
    }

    /**
     * Subclasses return the layout to place in the container, or 0 for none.
     */
    @LayoutRes
    protected abstract fun getLayoutId(): Int
    /**
     * Both hooks do nothing by default.
     */
    protected open fun onSureClick() {}
    protected open fun onCancel() {}

}
