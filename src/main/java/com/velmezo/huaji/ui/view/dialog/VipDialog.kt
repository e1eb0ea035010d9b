/*
 * Shows the dialog_vip layout in an AlertDialog with an open button and a close button. Open
 * reports position 0 and the label "开通会员" to the listener. Both buttons end by dismissing the
 * dialog.
 */
package com.velmezo.huaji.ui.view.dialog

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velmezo.huaji.R
import com.velmezo.huaji.utils.click

class VipDialog(activity: Activity) {
    private val view = View.inflate(activity, R.layout.dialog_vip, null)
    private val dialog = AlertDialog.Builder(activity).setView(view).create()
    private var listener: OnClickItemListener? = null

    /**
     * Wires both buttons, so it must be called before show() or neither button reacts. The
     * listener is read at click time, so setOnClickItemListener may come before or after this
     * call.
     */
    fun builder(): VipDialog {
        view.findViewById<TextView>(R.id.tvOpen).click {
            listener?.onItemClick(0, "开通会员")
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.tvClose).click { dialog.dismiss() }
        return this
    }

    fun setOnClickItemListener(l: OnClickItemListener): VipDialog {
        listener = l
        return this
    }

    fun show() = dialog.show()

    interface OnClickItemListener {
        fun onItemClick(pos: Int, string: String)
    }
}
