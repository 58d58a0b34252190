/*
 * Confirms the wrapped WebView JsResult when the dialog is clicked, so the page's confirm()
 * returns true whichever button was pressed.
 */
package com.fendefen.smartmetro.activity

import android.content.DialogInterface
import android.webkit.JsResult

/**
 * JsConfirm's onClick
 */
internal class JsConfirmClickListener(private val result: JsResult) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        result.confirm()
    }

}
