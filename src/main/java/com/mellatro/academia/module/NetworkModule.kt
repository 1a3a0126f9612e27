/*
 * Binds networking clients, JSON parsing, an event bus and a pending deep-link holder to their
 * implementations in a Kodein module. Each binding is a singleton, built on first retrieval and
 * then shared. Constructor arguments come from instance(), resolved by type from the container
 * that imports this module.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.client.AcademiaCookieHandler
import com.mellatro.academia.io.http.client.AcademiaPicksApiClient
import com.mellatro.academia.io.http.client.HttpClient
import com.mellatro.academia.io.http.client.MellaTroApiClient
import com.mellatro.academia.io.http.client.RestClient
import com.mellatro.academia.io.http.client.impl.AcademiaCookieHandlerImpl
import com.mellatro.academia.io.http.client.impl.AcademiaPicksApiClientImpl
import com.mellatro.academia.io.http.client.impl.HttpClientImpl
import com.mellatro.academia.io.http.client.impl.MellaTroClientImpl
import com.mellatro.academia.io.http.client.impl.RestClientImpl
import com.mellatro.academia.util.deeplink.PendingScheme
import com.mellatro.academia.util.deeplink.impl.PendingSchemeImpl
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.json.impl.JsonParserImpl
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.bus.impl.RxBusImpl
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

object NetworkModule {

  /**
   * Returns a new module on each call, and it only takes effect once imported into a Kodein
   * container.
   */
  fun provide() = Kodein.Module("NetworkModule") {
    bind<AcademiaCookieHandler>() with singleton { AcademiaCookieHandlerImpl() }

    bind<JsonParser>() with singleton { JsonParserImpl() }

    // Context, user manager, KVS client, device info, user agent, cookie handler
    bind<HttpClient>() with singleton {
      // Each instance() resolves by the parameter's type, so argument order follows the
      // constructor signature; any type not bound here must be bound in the importing container.
      HttpClientImpl(
          instance(),
          instance(),
          instance(),
          instance(),
          instance(),
          instance()
      )
    }

    // REST client
    bind<RestClient>() with singleton {
      RestClientImpl(
          instance(),
          instance()
      )
    }


    bind<AcademiaPicksApiClient>() with singleton {
      // Its one dependency is resolved by type when first retrieved.
      AcademiaPicksApiClientImpl(
          instance()
      )
    }

    bind<MellaTroApiClient>() with singleton {
      MellaTroClientImpl(instance())
    }

    // RxBus.
    bind<RxBus>() with singleton { RxBusImpl() }

    bind<PendingScheme>() with singleton { PendingSchemeImpl() }
  }
}
