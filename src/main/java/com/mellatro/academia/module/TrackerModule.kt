/*
 * Builds a Kodein module that binds FirebaseAnalytics as a singleton created from the supplied
 * Context.
 */
package com.mellatro.academia.module

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton

object TrackerModule {

    fun provide(context: Context): Kodein.Module {
        return Kodein.Module("TrackerModule") {

            // Firebase
            bind<FirebaseAnalytics>() with singleton {
                // Runs once per container, on first retrieval, using the Context captured by
                // provide.
                FirebaseAnalytics.getInstance(context)
            }
        }
    }
}
