/*
 * Shows one professor at a time inside a home list row and lets the user switch professors through
 * a horizontal indicator list. The switcher views get their child factories once, at construction.
 * Each bind then picks the professor at lastPosition, sizes the thumbnail from the screen ratio,
 * fills the switchers and rebuilds the indicator list. Tapping a different indicator swaps the
 * shown professor and records its position, while tapping the selected indicator or the thumbnail
 * hands the professor to the callback from the latest bind.
 */
package com.mellatro.academia.ui.home

import android.content.Context
import android.graphics.Point
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.getColorCompat
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.model.User
import com.mellatro.academia.params.Constants
import com.mellatro.academia.ui.common.widget.ScrollLockLinerLayoutManager
import com.mellatro.academia.ui.home.data.HomeRow
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo

import java.math.BigDecimal
import java.util.Locale

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_home_professor.*

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

/**
 * プロフェッサー ViewHolder
 */
class ProfessorViewHolder(
    private val context: Context,
    private val displaySize: Point,  // 画面表示サイズ
    override val containerView: View
) :
    RecyclerView.ViewHolder(containerView),
    LayoutContainer,
    KodeinAware {
    /**
     * Container built from the context; imageFacade and device are resolved from it on first
     * access, not at construction.
     */
    override val kodein by kodein(context)
    private val imageFacade: ImageFacade by instance()
    private val device: DeviceInfo by instance()
    /**
     * Screen height over width, truncated to two decimals: 1080x2340 gives 2.1666… → 2.16, and
     * 1080x1920 gives 1.7777… → 1.77. It is computed once per holder.
     */
    private val aspectRatio by lazy {
        // 小数点第3位以下を切り捨て
        BigDecimal(
            (displaySize.y.toFloat() / displaySize.x).toString()
        ).setScale(2, BigDecimal.ROUND_DOWN)
            .toFloat()
    }

    /**
     * Runs before the callback, currentProfessor and lastPosition initializers below, so
     * initSwitcher must not read those fields.
     */
    init {
        initSwitcher()
    }

    /**
     * The click lambdas read this field when the click happens, so they use the latest bind's
     * callback; null makes those clicks do nothing.
     */
    private var callback: ((User) -> Unit)? = null
    private var currentProfessor: User? = null
    /**
     * Index of the shown professor in the list passed to the latest bind; tapping a different
     * indicator changes it.
     */
    private var lastPosition = 0

    fun bind(row: HomeRow, callback: ((User) -> Unit)? = null) {
        // An empty list leaves the callback, the selection and the views from the previous bind
        // unchanged.
        if (row.professors.isEmpty()) return
        this.callback = callback
        // lastPosition survives rebinds, so a rebind keeps the indicator selection instead of
        // going back to the first professor, unless that position is past the end of the list.
        if (lastPosition !in row.professors.indices) lastPosition = 0
        val professor = row.professors[lastPosition]
        currentProfessor = professor
        adjustThumbnail()
        updateProfessor(professor)
        setIndicator(lastPosition, row.professors)
    }

    /**
     * サムネイル調整
     */
    private fun adjustThumbnail() {
        // For example, 2.16 and 1.77 take the taller branch, while 1.60 takes the other one.
        if (aspectRatio > 1.66) {
            // 縦長の端末は、上方向へのずらしを大きくし、縦長の比率にする
            thumbnail.translationY = -56.toPixel(device).toFloat()
            (thumbnail.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "375:534"
        } else {
            // その他の端末
            thumbnail.translationY = -32.toPixel(device).toFloat()
            (thumbnail.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "375:454"
        }
    }

    /**
     * ImageSwitcher, TextSwitcher 初期化
     */
    private fun initSwitcher() {
        // A switcher calls its factory to create the children it alternates between, so every
        // child of a switcher gets the same style.
        professorBadge.setFactory {
            TextView(context).apply {
                setTextColor(context.getColorCompat(R.color.acTextColorMain))
                setPadding(
                    8.toPixel(device),
                    4.toPixel(device),
                    8.toPixel(device),
                    4.toPixel(device)
                )
                background = ContextCompat.getDrawable(
                    context,
                    R.drawable.bg_indicator_professor_badge
                )
                // Loads the font from assets again for each child view this factory creates.
                typeface = Typeface.createFromAsset(context.assets, "fonts/NotoSansCJKjp-Medium.ttf")
                setTextSize(12f)
                text = context.getString(R.string.home_professor_badge)
            }
        }

        professorName.setFactory {
            TextView(context).apply {
                setTextColor(context.getColorCompat(R.color.acTextColorMain))
                setPadding(
                    8.toPixel(device),
                    0,
                    8.toPixel(device),
                    0
                )
                gravity = Gravity.CENTER_HORIZONTAL
                typeface = Typeface.createFromAsset(context.assets, "fonts/NotoSansCJKjp-Bold.ttf")
                setTextSize(36f)
            }
        }

        professorNameEng.setFactory {
            TextView(context).apply {
                setTextColor(context.getColorCompat(R.color.acTextColorSub))
                setPadding(
                    8.toPixel(device),
                    0,
                    8.toPixel(device),
                    0
                )
                gravity = Gravity.CENTER_HORIZONTAL
                typeface =
                    Typeface.createFromAsset(context.assets, "fonts/Oswald-Regular.ttf")
                setTextSize(19f)
            }
        }

        professorTitle.setFactory {
            TextView(context).apply {
                setTextColor(context.getColorCompat(R.color.acTextColorMain))
                setPadding(
                    8.toPixel(device),
                    0,
                    8.toPixel(device),
                    0
                )
                // Keeps the current extra spacing and sets the multiplier to 1.2.
                setLineSpacing(lineSpacingExtra, 1.2f)
                // With min and max both set to 2, the title always takes two lines, whatever the
                // length of the description.
                minLines = 2
                maxLines = 2
                gravity = Gravity.CENTER_HORIZONTAL
                typeface =
                    Typeface.createFromAsset(context.assets, Constants.ACADEMIA_DEFAULT_FONT)
                setTextSize(16f)
            }
        }

        thumbnail.setFactory {
            ImageView(context).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }
    }

    /**
     * プロフェッサー更新
     */
    private fun updateProfessor(professor: User) {
        // A switcher's setText puts the text into its next child and shows that child.
        professorBadge.setText(context.getString(R.string.home_professor_badge))
        professorName.setText(professor.displayName)
        // If displayNameEn is null, the safe call passes null straight to setText.
        professorNameEng.setText(professor.displayNameEn?.toUpperCase(Locale.US))
        professorTitle.setText(professor.professorInfo?.description)
        thumbnail.load(imageFacade, professor.professorInfo?.cover)
        // The listener is replaced on each update and captures this professor, so a thumbnail tap
        // reports the professor currently shown.
        thumbnail.setOnNotTwiceClickListener {
            callback?.invoke(professor)
        }
    }

    /**
     * インジケーター設定
     */
    private fun setIndicator(selectPosition: Int, professors: List<User>) {
        // A new layout manager and adapter are created on every bind, so the indicator list starts
        // over each time, with selectPosition marking the selection.
        list.overScrollMode = View.OVER_SCROLL_NEVER
        list.layoutManager =
            ScrollLockLinerLayoutManager(list.context, RecyclerView.HORIZONTAL, false).apply {
                setScrollThreshold(ProfessorIndicatorItemAdapter.INDICATOR_SIZE)
            }
        list.adapter = ProfessorIndicatorItemAdapter(list.context).apply {
            setProfessors(selectPosition, professors)
            // Tapping the already selected position invokes the callback. Tapping another position
            // stores it as the selection, halts any running scroll and shows that professor.
            setOnclickProfessor { position, professor ->
                if (lastPosition == position) {
                    callback?.invoke(professor)
                } else {
                    currentProfessor = professor
                    lastPosition = position
                    list.stopScroll()
                    updateProfessor(professor)
                }
            }
        }
    }

    fun detach() {

    }
}
