/*
 * Custom view for one attached document. It inflates view_attachement_file into itself when built.
 * setFile then writes the title and picks an icon from the MIME type.
 */
package com.mellatro.academia.ui.videoseries.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.mellatro.academia.R
import com.mellatro.academia.extension.setImageDrawableCompat
import com.mellatro.academia.model.VideoSeriesDocument
import kotlinx.android.synthetic.main.view_attachement_file.view.*

class AcAttachmentFileView(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {
    // Passing this as the root attaches the layout's children here, so fileName and fileIcon exist
    // before setFile runs.
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.view_attachement_file, this)
    }

    fun setFile(file: VideoSeriesDocument) {
        with(fileName) {
            text = file.title
            // Although this runs inside with(fileName), the call resolves to the view's own method
            // and sets fileIcon.
            setFileIcon(file.mimeType)
        }
    }

    // The MIME type must match exactly: only application/pdf and text/plain get their own icons.
    // Any other value, including an empty string or a type with parameters, gets the generic
    // attachment icon.
    private fun setFileIcon(mimeType: String) {
        fileIcon.setImageDrawableCompat(
            when (mimeType) {
                "application/pdf" -> R.drawable.ic_pdf
                "text/plain" -> R.drawable.ic_text
                else -> R.drawable.ic_attachment
            }
        )
    }
}
