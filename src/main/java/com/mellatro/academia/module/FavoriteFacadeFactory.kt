/*
 * Builds FavoriteFacadeImpl for a Kodein no-arg binding by resolving its FavoriteComm and RxBus
 * from the receiver's direct container. The two TypeReference subclasses supply the types used in
 * those lookups.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.FavoriteComm
import com.mellatro.academia.usecase.impl.FavoriteFacadeImpl
import com.mellatro.academia.util.observer.bus.RxBus

import org.kodein.di.TT
import org.kodein.di.TypeReference
import org.kodein.di.bindings.NoArgSimpleBindingKodein

class FavoriteCommReference : TypeReference<FavoriteComm>()

class RxBusReference : TypeReference<RxBus>()

internal object FavoriteFacadeFactory : (NoArgSimpleBindingKodein<Any>) -> FavoriteFacadeImpl {
    override fun invoke(receiver: NoArgSimpleBindingKodein<Any>): FavoriteFacadeImpl {
        // Arguments are positional and must follow the constructor's order. A null tag selects the
        // untagged binding of each type.
        return FavoriteFacadeImpl(
                receiver.dkodein.Instance( TT(FavoriteCommReference()), null ),
                receiver.dkodein.Instance( TT(RxBusReference()), null )
        )
    }
}
