/*
 * Enumerates download lifecycle states; of(index) returns the constant at that declaration
 * position and throws if the index is out of range.
 */
package com.mellatro.academia.params

enum class DownloadState {
    STATE_INITIALIZED, STATE_QUEUED, STATE_STARTED, STATE_COMPLETED, STATE_CANCELED, STATE_FAILED, STATE_DOWNLOADABLE, STATE_REMOVING, STATE_STOPPED;
    companion object {
        fun of(index: Int) = values()[index]
    }
}
