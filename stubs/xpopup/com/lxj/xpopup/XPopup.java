/*
 * Small working replacement for XPopup (com.lxj.xpopup), which is not served: asConfirm builds a
 * confirm dialog with the given texts that calls the listeners; show() shows it.
 */
package com.lxj.xpopup;

import android.app.AlertDialog;
import android.content.Context;

import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class XPopup {

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Returns a plain AlertDialog, where XPopup returns its own confirm popup view.
         */
        public AlertDialog asConfirm(CharSequence title, CharSequence content, CharSequence cancelBtnText,
                                     CharSequence confirmBtnText, OnConfirmListener confirmListener,
                                     OnCancelListener cancelListener, boolean isHideCancel) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton(confirmBtnText, (dialog, which) -> confirmListener.onConfirm());
            if (!isHideCancel) {
                builder.setNegativeButton(cancelBtnText, (dialog, which) -> cancelListener.onCancel());
            }
            return builder.create();
        }
    }
}
