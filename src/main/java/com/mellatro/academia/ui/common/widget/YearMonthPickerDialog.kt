/*
 * Shows a dialog with a month picker and a year picker, and passes the chosen pair to a
 * DatePickerDialog.OnDateSetListener when OK is pressed. The factory stores valid initial values
 * in the fragment arguments. onCreateDialog reads them back to preset the pickers, and otherwise
 * uses the current month and a year 38 years back. The listener is held only in a field, so it has
 * to be supplied through showDialog.
 */
package com.mellatro.academia.ui.common.widget

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.mellatro.academia.R
import java.util.Calendar

class YearMonthPickerDialog : DialogFragment() {

    /**
     * Set only by showDialog; while it is null, pressing OK does nothing.
     */
    private var listener: DatePickerDialog.OnDateSetListener? = null

    companion object {
        private const val BIRTH_YEAR_KEY = "year"
        private const val BIRTH_MONTH_KEY = "month"
        private const val AVERAGE_BIRTH = 38
        /**
         * The year picker spans from the current year minus 120 up to the current year.
         */
        private const val MAX_OLD = 120

        fun create(): YearMonthPickerDialog = YearMonthPickerDialog()

        /**
         * @param birthYear 入力年
         * @param birthMonth 入力月
         */
        fun create(birthYear: Int, birthMonth: Int): YearMonthPickerDialog {
            return YearMonthPickerDialog().apply {
                // A key is stored only for a plausible value. A year of 1900 or less, or a month
                // outside 1 to 12, leaves its key absent, so onCreateDialog falls back to its
                // default.
                arguments = Bundle().apply {
                    // 一応バリデーション（パラメータの受け渡しなのでバグがなければ問題ない）
                    if (birthYear > 1900) {
                        putInt(BIRTH_YEAR_KEY, birthYear)
                    }
                    if (birthMonth in 1..12) {
                        putInt(BIRTH_MONTH_KEY, birthMonth)
                    }
                }
            }
        }
    }

    fun showDialog(manager: FragmentManager, listener: DatePickerDialog.OnDateSetListener) {
        this.listener = listener
        show(manager, "YearMonthPickerDialog")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.AppTheme_Dialog)
        val inflater = requireActivity().layoutInflater
        val dateComponents = Calendar.getInstance()

        val view = inflater.inflate(R.layout.fragment_year_month_picker_dialog, null).apply {
            // 月を設定（初期値は今月）
            val currentMonth = dateComponents[Calendar.MONTH] + 1
            (findViewById<View>(R.id.picker_month) as NumberPicker).apply {
                minValue = 1
                maxValue = 12
                // Months run 1 to 12 here, which is Calendar's month plus one. The no-argument
                // create leaves arguments null, hence the elvis fallback.
                value = arguments?.getInt(BIRTH_MONTH_KEY, currentMonth) ?: currentMonth
            }

            // 年を設定（初期値は本日の年 - 38年）
            val currentYear = dateComponents[Calendar.YEAR]
            val defaultYear = currentYear - AVERAGE_BIRTH
            (findViewById<View>(R.id.picker_year) as NumberPicker).apply {
                minValue = currentYear - MAX_OLD
                maxValue = currentYear
                value = arguments?.getInt(BIRTH_YEAR_KEY, defaultYear) ?: defaultYear
            }
        }

        // On OK the listener gets a null view, the picked year, the picked month still in the 1 to
        // 12 range rather than Calendar's 0-based form, and a day of 0.
        return builder
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // onDateSetを使い回したいため、DatePickerDialog で定義されているパラメータに合わせる
                listener?.onDateSet(
                    null,
                    view.findViewById<NumberPicker>(R.id.picker_year).value,
                    view.findViewById<NumberPicker>(R.id.picker_month).value,
                    0
                )
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                // This will trigger onCancel()
                dialog?.cancel()
            }
            .create()
    }
}
