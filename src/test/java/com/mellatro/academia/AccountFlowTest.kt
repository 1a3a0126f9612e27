/*
 * Runs sign-up, login and token handling through the app's facades against the StubServer. Each
 * test checks the outcome in the server's store and in its request log. The log is read from a
 * mark taken just before the step under test, so only that step's requests are compared.
 */
package com.mellatro.academia

import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.user.AcademiaUserManager
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.kodein.di.generic.instance
import retrofit2.HttpException

/** Sign-up, login and the academia token against the stand-in, and the auth headers the interceptors add. */
class AccountFlowTest : AppTestBase() {

    @Test
    fun signUpByMailLogsInAndStoresTheAcademiaToken() {
        val self = signUp()
        val manager: AcademiaUserManager by appKodein.instance()
        // GET /self answered with the new account only if the Basic credential was sent
        assertEquals(server.store.user(self.uid)!!.mail, self.mailAddress)
        assertEquals(self.uid, manager.self.uid)
        // The credential must be "Basic " plus Base64 of "mail:password", built the same way here.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("${self.mailAddress}:$PASSWORD".toByteArray()), manager.credential)
        // The server's token table must map the manager's token back to this user.
        assertEquals(self.uid, server.store.tokens[manager.token])
        assertTrue(manager.isAuthorized())
    }

    @Test
    fun staleTokenIsRefreshedOnceAndTheCallResentWithTheNewBearer() {
        val self = signUp()
        val manager: AcademiaUserManager by appKodein.instance()
        val userFacade: UserFacade by appKodein.instance()
        val stale = manager.token
        // After this, the token the manager holds is no longer accepted, so the next call gets a
        // 401.
        server.expireTokens()
        val mark = server.log.size

        await(userFacade.updateAuthUser().test()).assertComplete()

        // Exactly one 401, one token fetch and one retry: the refresh runs once and the first call
        // is sent again.
        assertEquals(listOf("GET /v1/authenticated-user 401", "GET /academia/token 200", "GET /v1/authenticated-user 200"), server.log.drop(mark))
        assertNotEquals(stale, manager.token)
        assertEquals(self.uid, manager.authUser.id)
    }

    @Test
    fun csrfTokenIsSentFromTheKvsAndRenewedFromTheAnswer() {
        val users: NPUserFacade by appKodein.instance()
        val kvs: KVSClient by appKodein.instance()
        val mail = "csrf${System.nanoTime()}@example.com"
        // A CSRF token the server never issued, so the next POST is refused.
        kvs.userDomestic.setCsrfToken("forged")
        val mark = server.log.size

        await(users.create(mail, PASSWORD).test()).assertError { it is HttpException && it.code() == 403 }
        // a 4xx is not sent again
        assertEquals(listOf("POST /self 403"), server.log.drop(mark))
        // The refused answer carried a token the server issued, and it replaced the forged one in
        // the KVS, so the repeated create below is accepted.
        assertTrue(kvs.userDomestic.getCsrfToken() in server.store.xsrf)
        await(users.create(mail, PASSWORD).test()).assertComplete()
    }
}
