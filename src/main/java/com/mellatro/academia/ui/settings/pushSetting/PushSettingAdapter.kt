/*
 * Backs the push-settings list. initSetting turns each notification topic into a switch row,
 * showGenericError appends an error row, and view types are RowType ordinals so creation and
 * binding agree. Toggling a switch flips the enabled flag on the topic object itself. That object
 * is shared with paramTopics, so callers read edited values from that list.
 */
package com.mellatro.academia.ui.settings.pushSetting

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.model.PushNotificationTopic
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.settings.pushSetting.data.PushSettingRow
import kotlinx.android.extensions.LayoutContainer

class PushSettingAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val rows: MutableList<PushSettingRow> = mutableListOf()
    var paramTopics: MutableList<PushNotificationTopic> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (PushSettingRow.RowType.of(viewType)) {
        PushSettingRow.RowType.NOTIFICATION -> PushViewHolder(parent.inflate(R.layout.row_notification_settings))
        PushSettingRow.RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            PushSettingRow.RowType.NOTIFICATION -> (holder as PushViewHolder).bind(row)
            PushSettingRow.RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
        }
    }

    /**
     * onCreateViewHolder maps this int back through PushSettingRow.RowType.of, so the two must
     * stay in step.
     */
    override fun getItemViewType(position: Int) = rows[position].type.ordinal

    override fun getItemCount() = rows.size

    fun initSetting(topics: MutableList<PushNotificationTopic>) {
        // Clearing first makes a repeat call replace every row, including an earlier error row.
        rows.clear()
        paramTopics = topics
        topics.forEach {
            rows.add(PushSettingRow(type = PushSettingRow.RowType.NOTIFICATION, topic = it))
        }
        notifyDataSetChanged()
    }

    fun showGenericError(message: String) {
        // The error row is appended after any topic rows instead of replacing them, and each call
        // adds another one.
        rows.add(PushSettingRow(type = PushSettingRow.RowType.GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }

    inner class PushViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: PushSettingRow) {
            val topic = row.topic ?: return
            containerView.findViewById<TextView>(R.id.description).text = topic.displayName
            // The old listener is detached before isChecked is set, so a recycled view does not
            // fire the previous row's listener and flip that topic.
            containerView.findViewById<SwitchCompat>(R.id.pushSwitch).setOnCheckedChangeListener(null)
            containerView.findViewById<SwitchCompat>(R.id.pushSwitch).isChecked = (topic.enabled ?: false)
            // A topic whose enabled is null shows as unchecked, and toggling leaves it null.
            containerView.findViewById<SwitchCompat>(R.id.pushSwitch).setOnCheckedChangeListener { _, _ ->
                topic.enabled?.let { it -> topic.enabled = !it }
            }
        }
    }
}
