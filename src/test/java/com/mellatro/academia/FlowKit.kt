package com.mellatro.academia

import com.mellatro.academia.application.AcademiaPicksApplication
import com.mellatro.academia.model.User
import com.mellatro.academia.usecase.NPTokenFacade
import com.mellatro.academia.usecase.NPUserFacade
import io.reactivex.observers.TestObserver
import java.util.UUID
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import org.robolectric.RuntimeEnvironment

/** Helpers shared by the flow tests: the app's Kodein graph, waiting on an Rx call, a signed-up user. */
internal const val PASSWORD = "passw0rd1"

internal val appKodein: Kodein get() = (RuntimeEnvironment.getApplication() as AcademiaPicksApplication).kodein

internal fun <T> AppTestBase.await(o: TestObserver<T>): TestObserver<T> = o.also { waitFor { it.isTerminated } }

/** A new account made, logged in and given an academia token through the app's own facades. */
internal fun AppTestBase.signUp(): User {
    val users: NPUserFacade by appKodein.instance()
    val tokens: NPTokenFacade by appKodein.instance()
    val mail = "u${UUID.randomUUID().toString().take(8)}@example.com"
    await(users.create(mail, PASSWORD).test()).assertComplete()
    val self = await(users.authenticate(mail, PASSWORD).test()).assertComplete().values().single()
    await(tokens.update().test()).assertComplete()
    return self
}
