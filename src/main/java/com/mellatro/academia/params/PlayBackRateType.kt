/*
 * Playback speeds with Float multipliers; of(index) picks by ordinal, so of(2) yields
 * ONE_POINT_TWENTY_FIVE at 1.25.
 */
package com.mellatro.academia.params

enum class PlayBackRateType(val rate: Float) {
    SLOW(0.75f),
    NORMAL(1f),
    ONE_POINT_TWENTY_FIVE(1.25f),
    ONE_POINT_FIFTY(1.5f),
    ONE_POINT_SEVENTY_FIVE(1.75f),
    HIGH(2f);

    companion object {
        fun of(index: Int): PlayBackRateType = values()[index]
    }
}
