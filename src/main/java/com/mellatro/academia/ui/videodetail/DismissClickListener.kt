/*
 * Dialog button listener that only dismisses the dialog, whichever button was pressed.
 */
package com.mellatro.academia.ui.videodetail

import android.content.DialogInterface

private object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
