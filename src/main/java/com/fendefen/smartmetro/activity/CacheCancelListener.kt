/*
 * Singleton dialog-button listener whose click only dismisses the dialog it belongs to.
 */
package com.fendefen.smartmetro.activity

import android.content.DialogInterface

//note 单例对象
internal object CacheCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
