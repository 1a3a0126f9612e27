/*
 * Holds where an upgrade flow came from, what triggered it, and two ids that default to 0, as a
 * Serializable data class. Both nested enums can be rebuilt from an ordinal, and TriggerType
 * renders as a lower-case hyphenated string.
 */
package com.mellatro.academia.util.tracking.log.param

import java.io.Serializable
import java.util.Locale

data class UpgradeParam(
    val type: FromType,
    val triggerType: TriggerType,
    val targetId: Long = 0,
    val id: Long = 0
): Serializable {
    enum class FromType {
        OTHER,
        ON_DEMAND,
        EVENT,
        ;

        companion object {
            /**
             * Indexes values() by ordinal, so an out-of-range index throws
             * ArrayIndexOutOfBoundsException.
             */
            fun of(index: Int): FromType {
                return values()[index]
            }
        }
    }

    enum class TriggerType {
        OTHER,
        MOOC,
        MOOC_LIST,
        EVENT_VIDEO,
        ON_DEMAND_MOVIE,
        ON_DEMAND_MOVIE_LIST,
        ACADEMIA_EVENT,
        ACADEMIA_EVENT_LIST,
        PROFESSOR,
        PROFESSOR_LIST,
        SETTING,
        ;

        companion object {
            fun of(index: Int): TriggerType {
                return values()[index]
            }

            fun format(type: TriggerType): String {
                // For example, ON_DEMAND_MOVIE_LIST becomes on-demand-movie-list; Locale.US keeps
                // the lower-casing free of locale-specific rules.
                return type.name.lowercase(Locale.US).replace("_", "-")
            }
        }
    }

    companion object {
        /**
         * Leaves both targetId and id at 0.
         */
        fun default(): UpgradeParam {
            return UpgradeParam(
                type = FromType.OTHER,
                triggerType = TriggerType.OTHER,
            )
        }
    }
}
