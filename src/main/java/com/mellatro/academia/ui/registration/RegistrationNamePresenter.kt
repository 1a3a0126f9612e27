/*
 * Marks registration as started by setting the incompleteAccountRegister flag on the injected
 * KVSClient's userDomestic store. The presenter takes its Kodein from the view and binds itself to
 * the view's lifecycle when constructed.
 */
package com.mellatro.academia.ui.registration

import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.util.observer.RxLifecycleObserver
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class RegistrationNamePresenter(
    view: RegistrationNameContract.View
) : RxLifecycleObserver(), RegistrationNameContract.Presenter {

    override val kodein: Kodein = view.kodein

    private val kvs: KVSClient by instance()

    init {
        view.bindLifecycle(this)
    }

    override fun startRegistration() {
        kvs.userDomestic.incompleteAccountRegister = true
    }
}
