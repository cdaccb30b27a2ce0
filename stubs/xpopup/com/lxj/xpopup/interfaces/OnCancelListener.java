/* Part of the XPopup replacement (see com.lxj.xpopup.XPopup). */
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
