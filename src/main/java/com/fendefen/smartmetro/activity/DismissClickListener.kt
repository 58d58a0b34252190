/*
 * Dismisses the dialog it is attached to when the dialog button it is set on is pressed.
 */
package com.fendefen.smartmetro.activity

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
