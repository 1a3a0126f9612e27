/*
 * Gives callers an ExoPlayer DatabaseProvider behind an interface, hiding how it is built.
 */
package com.mellatro.academia.util.exo

import com.google.android.exoplayer2.database.DatabaseProvider

interface AcExoDatabaseProvider {
  val provider: DatabaseProvider
}
