/*
 * Checks the settings mute list: it loads a second page of muted users as it is scrolled, and
 * turning off a row's switch unmutes that user so their comments come back. The member mutes user
 * 201 and 18 new users through UserFacade before the screen opens. Comments are read through
 * VideosFacade both before and after. A second test checks the empty message when nobody is muted.
 */
package com.mellatro.academia.events

import com.mellatro.academia.AppTestBase
import com.mellatro.academia.R
import com.mellatro.academia.appKodein
import com.mellatro.academia.await
import com.mellatro.academia.signUp

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.ui.settings.mute.MuteListActivity
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.usecase.VideosFacade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.kodein.di.generic.instance

@Config(qualifiers = "h4000dp")
class MuteListTest : AppTestBase() {

    @Test
    fun muteListLoadsMoreAndUnmuteBringsTheCommentsBack() {
        val me = member()
        val users: UserFacade by appKodein.instance()
        val videos: VideosFacade by appKodein.instance()
        // Each new user gets last name M1 to M18, so the last one muted is findable by text.
        val others = (1..18).map { server.store.newUser().also { u -> u.prof["lastName"] = "M$it" } }
        (listOf(201L) + others.map { it.id }).forEach { await(users.postMute(me.uid, it).test()).assertComplete() }
        // Returns the uid behind each comment the app receives for these arguments.
        fun commenters() = await(videos.getComments(1, 1001).test()).values().single().models!!.map { it.user?.uid }
        // Muting 201 removes that user's comments from what the app receives.
        assertFalse(201L in commenters())

        val mark = server.log.size
        val a = launch(MuteListActivity::class.java)
        // M18 on screen means scrolling has reached the last muted user; two list requests mean
        // one extra page was loaded.
        waitFor { scrollAll(a); a.texts().contains("M18") }
        assertEquals(2, server.log.drop(mark).count { it == "GET /v1/users/${me.uid}/muted-users 200" })
        a.window.decorView.find<RecyclerView>()!!.scrollToPosition(0); settle()
        // The first switch on screen is taken to be user 201's, the first user muted; clicking it
        // unmutes them.
        a.window.decorView.find<SwitchCompat>()!!.performClick()
        waitFor { 201L !in server.store.user(me.uid)!!.mutes }
        // With the mute removed from the store, 201's comments come back.
        assertTrue(201L in commenters())
    }

    @Test
    fun emptyMuteListSaysSo() {
        member()
        val a = launch(MuteListActivity::class.java)
        waitFor { a.texts().contains(a.getString(R.string.mute_list_empty)) }
    }
}
