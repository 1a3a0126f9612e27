/*
 * Base tracking record; subclasses here pass a Tracker key name as tracker.
 */
package com.mellatro.academia.util.tracking.log

open class Log(val tracker: String)
