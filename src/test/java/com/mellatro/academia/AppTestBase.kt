package com.mellatro.academia

import android.os.Looper
import com.mellatro.academia.io.persistence.kvs.ApplicationGlobalKVS
import com.mellatro.academia.io.persistence.kvs.UserDomesticKVS
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Base of the app's tests: one stand-in server on 127.0.0.1 for the whole run, the app's two
 * API hosts pointed at it before the app builds its clients, and a wait that runs the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    companion object {
        lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            if (!::server.isInitialized) server = StubServer().start()
            System.setProperty("academia.np.url", server.npBaseUrl)
            System.setProperty("academia.ac.url", server.acBaseUrl)
        }
    }

    /**
     * The app keeps Picasso and its two KVS stores as process-wide singletons; Robolectric starts a
     * new app for each test in one JVM, so each test drops them.
     */
    @After
    fun dropSingletons() {
        listOf(Picasso::class.java, UserDomesticKVS::class.java, ApplicationGlobalKVS::class.java).forEach {
            it.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until [done] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
