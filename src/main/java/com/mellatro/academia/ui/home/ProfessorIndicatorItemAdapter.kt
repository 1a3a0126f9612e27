/*
 * Shows professors as a row of circular icons where one icon is selected and drawn larger.
 * setProfessors fills the shared rows list, and every view holder sizes its container from the
 * display width divided by INDICATOR_SIZE. Tapping an unselected icon replaces the old and new
 * rows with copies marked changed and notifies both positions. The rebind then animates the scale
 * and clears the flag. Tapping the already selected icon only invokes the callback.
 */
package com.mellatro.academia.ui.home

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.getDrawableCompat
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.loadCircle
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.home.data.HomeProfessorIndicatorRow
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_home_professor_indicator.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class ProfessorIndicatorItemAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    /**
     * Kodein is taken from the context, and imageFacade and device are resolved from it by
     * instance() on first use.
     */
    override val kodein by kodein(context)
    private val rows = mutableListOf<HomeProfessorIndicatorRow>()
    private val imageFacade: ImageFacade by instance()
    private val device: DeviceInfo by instance()
    /** インジケータ全体のサイズ */
    private var containerSize: Int = -1
    /**
     * Stays -1 until the first holder computes it together with containerSize, and it is reused by
     * every later holder.
     */
    private var iconSize: Int = -1
    /**
     * Rewritten in each holder's init, but it comes from the same fixed sizes, so every holder
     * gets the same value.
     */
    private var expandRatio: Float = 1f
    /**
     * Read lazily, so the window size is fetched only when the first holder computes its sizes.
     */
    private val displaySize: Point by lazy {
        Point().apply {
            with(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) {
                defaultDisplay.getSize(this@apply)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // RowType.of turns the ordinal from getItemViewType back into a type; CONTENTS is the only
        // case handled.
        return when (HomeProfessorIndicatorRow.RowType.of(viewType)) {
            HomeProfessorIndicatorRow.RowType.CONTENTS -> ProfessorIndicatorViewHolder(parent.inflate(R.layout.row_home_professor_indicator))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            // The cast relies on onCreateViewHolder building a ProfessorIndicatorViewHolder for
            // CONTENTS rows.
            HomeProfessorIndicatorRow.RowType.CONTENTS -> (holder as ProfessorIndicatorViewHolder).bind(position, row)
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Uses the enum ordinal as the view type, matched by RowType.of in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    /**
     * The callback gets the adapter position and the tapped user, both on a new selection and on a
     * re-tap of the selected icon.
     */
    fun setOnclickProfessor(callback: (Int, User) -> Unit) {
        professorCallback = callback
    }

    /**
     * Appends one CONTENTS row per user and makes no notify call here. The user at selectPosition
     * starts selected; an index outside the list selects none. changed starts false, so the first
     * bind scales without animating.
     */
    fun setProfessors(selectPosition: Int, professors: List<User>) {
        professors.forEachIndexed { index, user ->
            rows.add(
                HomeProfessorIndicatorRow(
                    type = HomeProfessorIndicatorRow.RowType.CONTENTS,
                    selected = selectPosition == index,
                    changed = false,
                    professor = user
                )
            )
        }
    }

    /**
     * While null, taps still change the selection but call nothing, because every invocation uses
     * a safe call.
     */
    private var professorCallback: ((Int, User) -> Unit)? = null

    /**
     * 教授一覧を選択するためのUI(スライダー)の各アイテムのViewHolder
     */
    inner class ProfessorIndicatorViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Runs when each holder is created, before its first bind. itemCount is read here, so the
         * margin depends on the row count when the first holder is made.
         */
        init{
            calculateIndicatorBaseSize()
            calcExpandRatio()
        }
        /**
         * 教授一覧を選択するためのUI(スライダー)のRecyclerViewのデータを設定する
         * @param position Int RecyclerView全体のうち、Holdされた中での何番目か
         * @param row HomeProfessorIndicatorRow UIインタフェースの表示するべきデータ構造
         */
        fun bind(position: Int, row: HomeProfessorIndicatorRow) {
            // Rows without a professor return early and leave the view as it was last bound.
            val professor = row.professor ?: return

            setUIComponents(professor, position, row)
            // アイコンのサイズを設定
            resizeIndicator(position, row)
        }

        /**
         * アイコン画像とタップ時の処理を設定する
         * @param professor プロフェッサーのObject
         * @param position Int RecyclerView全体のうち、Holdされた中での何番目か
         * @param row HomeProfessorIndicatorRow UIインタフェースの表示するべきデータ構造
         */
        private fun setUIComponents(
            professor: User,
            position: Int,
            row: HomeProfessorIndicatorRow
        ) {
            icon.loadCircle(imageFacade, professor.professorInfo?.icon, ImageFacade.AttributeData.ofProfessor())

            icon.setOnNotTwiceClickListener {
                // Gives -1 when no row is selected, which the guard below handles.
                val deselectPosition = rows.indexOfFirst { row -> row.selected }

                when {
                    // 既に選択されているため遷移
                    deselectPosition == position -> professorCallback?.invoke(position, professor)
                    else -> {
                        // Skips the deselect step when nothing was selected before.
                        if (deselectPosition >= 0) {
                            // 選択中のアイテムを非選択に
                            rows[deselectPosition] = rows[deselectPosition].copy(selected = false, changed = true)
                            notifyItemChanged(deselectPosition)
                        }
                        // タップされたアイテムを選択状態に
                        rows[position] = row.copy(selected = true, changed = true)
                        // The rebind this triggers sees changed = true, so resizeIndicator
                        // animates instead of jumping.
                        notifyItemChanged(position)
                        professorCallback?.invoke(position, professor)
                    }
                }
            }
        }
        /**
         * 教授一覧を選択するためのUI(スライダー)のサイズを計算する
         * containerSizeとiconSizeを計算し、インジケータのサイズに設定する
         */
        private fun calculateIndicatorBaseSize() {
            // Computed only once. Example: display width 1080 px, 6 rows (more than 5) gives a
            // margin of 8; if toPixel makes that 24 px, containerSize = 216 - 24 = 192; if 24
            // becomes 72 px, iconSize = 120.
            if (containerSize < 0) {
                // 教授一覧が5人より多い場合は、教授一覧のUI内のアイコンを小さくする
                val margin = if (itemCount > INDICATOR_SIZE) 8 else 4
                // コンテナの表示サイズ(px)を計算
                containerSize = displaySize.x / INDICATOR_SIZE - margin.toPixel(device)
                // アイコンのサイズ(px)を計算
                iconSize = containerSize - 24.toPixel(device)
            }

            // Applied on every holder creation, since each container view needs its own layout
            // params.
            indicatorContainer.apply {
                layoutParams.height = containerSize
                layoutParams.width = containerSize
            }

            indicatorContainer.requestLayout()
        }

        /**
         * 選択時のアイコンの拡大率を、コンテナに収まる範囲で計算する
         */
        private fun calcExpandRatio() {
            // Keeps the enlarged icon inside its container. Example: container 192, icon 120: 120
            // × 1.47 = 176.4 fits, so the ratio is 1.47. With icon 150, 220.5 does not fit, so the
            // ratio is 192 / 150 = 1.28.
            expandRatio =
                if (containerSize >= iconSize * DEFAULT_EXPAND_RATIO) DEFAULT_EXPAND_RATIO
                else containerSize / iconSize.toFloat()

        }
        /**
         * 選択状態に応じてアイコンの背景と拡大率を設定する
         * @param position Int RecyclerView全体のうち、Holdされた中での何番目か
         * @param row HomeProfessorIndicatorRow UIインタフェースの表示するべきデータ構造
         */
        private fun resizeIndicator(position: Int, row: HomeProfessorIndicatorRow) {
            // Rows flagged changed animate between the base and expanded scale. All other binds,
            // such as scrolling back into view, set the final scale at once.
            when {
                row.changed -> {
                    when {
                        row.selected -> {
                            icon.apply {
                                background = this@ProfessorIndicatorItemAdapter.context.getDrawableCompat(R.drawable.bg_indicator_circle)
                                scaleAnimation(this, BASE_RATIO, expandRatio)
                            }
                        }
                        else -> {
                            icon.apply {
                                background = this@ProfessorIndicatorItemAdapter.context.getDrawableCompat(R.drawable.bg_indicator_disable_circle)
                                scaleAnimation(this, expandRatio, BASE_RATIO)
                            }
                        }
                    }
                    // Clears the flag without notifying, so later rebinds of this row do not
                    // replay the animation.
                    rows[position] = rows[position].copy(changed = false)
                }
                else -> {
                    when {
                        row.selected -> {
                            icon.apply {
                                background = this@ProfessorIndicatorItemAdapter.context.getDrawableCompat(R.drawable.bg_indicator_circle)
                                scale(this, expandRatio)
                            }
                        }
                        else -> {
                            icon.apply {
                                background = this@ProfessorIndicatorItemAdapter.context.getDrawableCompat(R.drawable.bg_indicator_disable_circle)
                                scale(this, BASE_RATIO)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Sets both axes so the icon scales evenly around its pivot.
         */
        private fun scale(target: View, scale: Float) {
            target.scaleX = scale
            target.scaleY = scale
        }
        /**
         * アイコンアニメーションをさせる
         * @param target View アニメーションさせるview
         * @param startScale : Float 開始時の拡大率
         * @param endScale : Float 終了時の拡大率
         * @param animDuration : Long アニメーション時間
         */
        private fun scaleAnimation(
            target: View,
            startScale: Float,
            endScale: Float,
            animDuration: Long = ANIMATION_DURATION
        ) {
            // Both axes run together in one set with the same duration and interpolator. The
            // animation starts from startScale whatever the view's current scale is.
            AnimatorSet().apply {
                duration = animDuration
                interpolator = AccelerateDecelerateInterpolator()
                playTogether(
                    ObjectAnimator.ofFloat(target, "scaleX", startScale, endScale),
                    ObjectAnimator.ofFloat(target, "scaleY", startScale, endScale)
                )
            }.start()
        }

    }

    companion object {
        // item大きくなってくアニメーションのデフォルト時間
        private const val ANIMATION_DURATION = 600L
        // 非選択時のアイコンの拡大率
        private const val BASE_RATIO = 1.2f
        // 選択時のアイコンの最大拡大率
        private const val DEFAULT_EXPAND_RATIO = 1.47f

        /**
         * The number of container widths that fit across the display, and the row count above
         * which the wider margin is used.
         */
        const val INDICATOR_SIZE = 5
    }
}
