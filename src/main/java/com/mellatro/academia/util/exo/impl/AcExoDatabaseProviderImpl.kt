/*
 * Builds an ExoDatabaseProvider from the supplied Context on first access, then returns that same
 * instance on later reads.
 */
package com.mellatro.academia.util.exo.impl

import android.content.Context
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.mellatro.academia.util.exo.AcExoDatabaseProvider

class AcExoDatabaseProviderImpl(private val context: Context) : AcExoDatabaseProvider {
  /**
   * Kotlin's lazy is synchronized by default, so concurrent first reads still create only one
   * provider.
   */
  override val provider: DatabaseProvider by lazy { initDatabaseProvider() }
  private fun initDatabaseProvider(): DatabaseProvider = ExoDatabaseProvider(context)
}
