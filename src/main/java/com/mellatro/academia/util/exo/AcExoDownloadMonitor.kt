/*
 * Declares a single start call for a download monitor, with no matching stop.
 */
package com.mellatro.academia.util.exo

interface AcExoDownloadMonitor {
  fun start()
}
