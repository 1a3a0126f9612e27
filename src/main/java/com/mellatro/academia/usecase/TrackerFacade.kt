/*
 * Declares one entry point for sending a tracking Log, with no result returned.
 */
package com.mellatro.academia.usecase

import com.mellatro.academia.util.tracking.log.Log

interface TrackerFacade {

    fun send(log: Log)
}
