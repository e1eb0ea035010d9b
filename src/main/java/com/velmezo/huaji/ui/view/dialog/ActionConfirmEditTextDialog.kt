/*
 * Wraps an AlertDialog around the dialog_edit layout, which has a text field, a title and confirm
 * and cancel labels. The setters return this same instance, so calls can be chained before show().
 * Confirm passes the EditText itself to the listener, which reads the text there, and then
 * dismisses the dialog. Cancel only dismisses.
 */
package com.velmezo.huaji.ui.view.dialog

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velmezo.huaji.R
import com.velmezo.huaji.utils.click

class ActionConfirmEditTextDialog(activity: Activity) {
    private val view = View.inflate(activity, R.layout.dialog_edit, null)
    private val dialog = AlertDialog.Builder(activity).setView(view).create()
    private val etContent = view.findViewById<EditText>(R.id.etContent)
    private var listener: OnClickListener? = null

    init {
        // The listener runs before dismiss, so the field still holds the typed text. With no
        // listener set, confirm just closes the dialog.
        view.findViewById<TextView>(R.id.tvConfirm).click {
            listener?.onClick(etContent)
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.tvCancel).click { dialog.dismiss() }
    }

    private fun text(id: Int, s: String) = apply { view.findViewById<TextView>(id).text = s }

    fun setTitle(title: String) = text(R.id.tvTitle, title)

    fun setContentHint(hint: String) = apply { etContent.hint = hint }

    fun setConfirmText(s: String) = text(R.id.tvConfirm, s)

    fun setCancelText(s: String) = text(R.id.tvCancel, s)

    fun setOnClickListener(l: OnClickListener) = apply { listener = l }

    fun show() = dialog.show()

    interface OnClickListener {
        fun onClick(etContent: EditText)
    }
}
