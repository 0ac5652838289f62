/*
 * Drives MainActivity under Robolectric through the social features: friend requests, chats and
 * group chats, cloud rider profiles, message reports and server bans. A second in-process rider,
 * Rex, gets his own FriendNet built on a separate MemoryStore and the same plainRelay, so each
 * exchange runs end to end against AppCore's own FriendNet. Calls made as Rex go through rex {}.
 * The helpers wait with rule.until until both sides agree before a test moves on. The cloud,
 * report and ban tests also call the loopback HTTP server on port 18080 directly, to seed data or
 * read what the app sent. One test moves Clock.source forward, and every test restores it
 * afterwards.
 */
package com.quaterel.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity
import com.quaterel.app.ProfileStore
import com.quaterel.app.SocialApi
import com.quaterel.core.ChatStore
import com.quaterel.core.Clock
import com.quaterel.core.Friend
import com.quaterel.core.FriendIdentity
import com.quaterel.core.FriendNet
import com.quaterel.core.FriendStore
import com.quaterel.core.MemoryStore
import com.quaterel.core.Moderation
import com.quaterel.core.RelayCrypto
import com.quaterel.core.RiderGroup
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SocialJobsTest {
    /**
     * JUnit applies lower orders as outer rules, so appStart and then relayStubs do their setup
     * before MainActivity is launched, and they tear down after it closes.
     */
    @get:Rule(order = 0) val start = appStart()
    @get:Rule(order = 1) val stubs = relayStubs()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * serverBanTurnsFriendsAndChatOff pushes the clock minutes ahead, so the wall clock is put
     * back here and later tests don't inherit the shifted time.
     */
    @After fun clock() { Clock.source = { System.currentTimeMillis() } }

    /**
     * Picks the field-th node with a set-text action, in tree order, and then clears and retypes
     * it. On the profile form, index 0 is the username and index 1 is the display name.
     */
    private fun type(field: Int, text: String) = rule.onAllNodes(hasSetTextAction())[field].apply { performTextClearance(); performTextInput(text) }
    /**
     * The block's result is caught in a local so it can leave the asRider call. T is erased, so
     * the cast is unchecked here and a wrong type only fails where the caller uses the value.
     */
    @Suppress("UNCHECKED_CAST") private fun <T> rex(block: () -> T): T { var r: Any? = null; asRider("rex01", "Rex") { r = block() }; return r as T }

    /** Rex's phone: its own friend code and chats, on the same broker. */
    private fun rexOnline(): FriendNet {
        secondPhone("rex01", "Rex")
        // One MemoryStore backs Rex's identity, friends and chats, keeping all his state apart
        // from AppCore. ChatStore reads Rex's code through a lambda rather than a copied value.
        val s = MemoryStore(); val id = FriendIdentity(s); val fr = FriendStore(s)
        // Both the construction and attach() run as Rex, the same way his later calls do.
        val net = rex { FriendNet(s, fr, ChatStore(s) { id.code }, id, RiderGroup(fr, plainRelay), plainRelay).apply { attach() } }
        // No request goes out until both Rex and the app report they are connected.
        rule.until { net.connected && AppCore.net.connected }
        return net
    }

    /** Rex asks and the app says yes; returns Rex as the app's friend. */
    private fun befriend(rex: FriendNet): Friend {
        rex { rex.sendRequest(AppCore.identity.code) }
        // single() on the next line fails if more than one request has arrived, so exactly one
        // incoming request from Rex is expected.
        rule.until { AppCore.net.incoming.isNotEmpty() }
        AppCore.net.accept(AppCore.net.incoming.single())
        linked(rex)
        // single() also asserts that Rex is the app's only friend once linking is done.
        return AppCore.friends.friends.single()
    }
    private fun linked(rex: FriendNet) =
        rule.until { AppCore.friends.friends.singleOrNull()?.linked == true && rex.friends.friends.singleOrNull()?.linked == true }

    /**
     * Port 18080 is StubServer's default, and /api/... paths go to its api routes.
     * HttpURLConnection throws on an error status when the body is read, so a failed call fails
     * the test.
     */
    private fun http(method: String, path: String, body: String? = null): String =
        (URL("http://127.0.0.1:18080$path").openConnection() as HttpURLConnection).run {
            requestMethod = method
            if (body != null) { doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
            // The response body is read as text; for GET /api/report this is the JSON list of
            // reports.
            inputStream.bufferedReader().use { it.readText() }
        }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun socialHubShowsRequestsOnlineFriendsAndChats() {
        rule.tap("Social")
        // These are the hub's empty states on a fresh start, before Rex exists.
        for (t in listOf("Make your rider profile", "No friends yet.", "No chats yet. Tap a friend to message them."))
            rule.onNodeWithText(t).assertExists()
        val rex = rexOnline()
        // Here Rex sends the app's pretty() form of the code, while befriend sends the raw code,
        // so both spellings are exercised.
        rex { rex.sendRequest(AppCore.identity.pretty()) }
        rule.waitFor("FRIEND REQUESTS")
        rule.onNodeWithText("Rex").assertExists()
        rule.tap("Add friend")
        rule.tap("ACCEPT")
        linked(rex)
        // Going back returns to the hub, where the online and friend counts now include Rex.
        rule.back()
        rule.waitFor("ONLINE NOW  ·  1")
        rule.onNodeWithText("FRIENDS  ·  1").assertExists()
        rex { rex.sendChat(rex.friends.friends.single().id, "Meet at the gate") }
        // The message has to be counted as unread before the test leaves Social and comes back to
        // read the chats header.
        rule.until { AppCore.chats.unreadTotal == 1 }
        rule.tap("Speed"); rule.tap("Social")
        rule.onNodeWithText("CHATS  ·  1 UNREAD").assertExists()
        // The chat row is matched as a clickable node that carries the message text.
        rule.onNode(hasText("Meet at the gate") and hasClickAction()).assertExists()
        // the More card's tiles each show their word; one opens its page
        rule.scrollTo("Tracks")
        for (w in listOf("Group", "Trail", "Profile", "Import", "Tracks")) rule.whole(w)
        rule.tap("Trail"); rule.waitFor("Trail mode")
    }

    @Test
    fun friendsAreAddedByTypedOrLinkedCode() {
        val rex = rexOnline()
        rule.tap("Social"); rule.tap("Add friend")
        rule.onNodeWithText(AppCore.identity.pretty()).assertExists()
        // "abc" is far short of a full code, so Send has to show the length rule instead of
        // sending.
        rule.onNode(hasSetTextAction()).performTextInput("abc")
        rule.tap("Send")
        rule.onNodeWithText("A friend code has 10 letters and numbers.").assertExists()
        // Sets the pending code on the UI thread instead of typing it, which is the linked-code
        // path. settle() lets the page pick it up before Send is tapped.
        rule.runOnIdle { AppCore.pendingFriendCode = rex.identity.code }
        rule.settle()
        rule.tap("Send")
        rule.onNodeWithText("Request sent. You'll see them here when they accept.").assertExists()
        rule.onNodeWithText("WAITING FOR AN ANSWER").assertExists()
        // The waiting list shows the friend's code in its pretty form.
        rule.onNodeWithText(FriendIdentity.prettyCode(rex.identity.code)).assertExists()
        rule.until { rex.incoming.isNotEmpty() }
        rex { rex.accept(rex.incoming.single()) }
        linked(rex)
        rule.waitFor("Rex")
        rule.onNodeWithText("1 friend").assertExists()
        // Once Rex accepts, the app no longer holds the request as outgoing.
        assertTrue(AppCore.net.outgoing.isEmpty())
    }

    @Test
    fun chatsAndGroupChatsTravelBetweenFriends() {
        val rex = rexOnline()
        val friend = befriend(rex)
        // There are two views of one friendship: friend is Rex in the app's list, and me is the
        // app in Rex's list. Each side uses its own id for the thread.
        val me = rex.friends.friends.single()
        rule.tap("Social"); rule.tap("All chats")
        rule.onNodeWithText("START A CHAT").assertExists()
        rule.tap("Rex")
        rule.onNodeWithText("No messages yet. Say hi.").assertExists()
        rule.tap("On my way")
        rule.until { rex.chats.thread(me.id)?.messages?.singleOrNull()?.text == "On my way" }
        rex { rex.sendChat(me.id, "Wait up") }
        rule.until { AppCore.chats.thread(friend.id)!!.messages.size == 2 }
        // The reply arrives while the thread is open on screen, so it must not add to the unread
        // count.
        assertEquals(0, AppCore.chats.unreadTotal)
        assertEquals(listOf("On my way", "Wait up"), AppCore.chats.thread(friend.id)!!.messages.map { it.text })
        rule.back()
        rule.tap("New group chat")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Trail crew")
        // Rex's name is on more than one node here; clicking the last one selects him for the
        // group.
        rule.onAllNodesWithText("Rex").onLast().performClick(); rule.settle()
        rule.tap("Create")
        rule.waitFor("Trail crew")
        // The new group has to show up on Rex's side with kind "group" and the typed title.
        rule.until { rex.chats.threads.any { it.kind == "group" && it.title == "Trail crew" } }
    }

    @Test
    fun cloudProfileIsMadeFindsFollowsAndFeedsRiders() {
        // A fresh random tag keeps both handles unique on each run. StubServer keeps users until
        // /reset and answers 409 to a taken handle.
        val tag = RelayCrypto.makeCode(8); val ann = "ann_$tag"; val me = "cal_$tag"
        runBlocking {
            // Ann is made straight through SocialApi and posts one ride with that token. The token
            // is then cleared so the UI starts signed out.
            SocialApi.token = SocialApi.create(mapOf("handle" to ann, "name" to "Ann Lee"))["token"] as String
            SocialApi.request("POST", "/v1/rides", mapOf("id" to "r1", "created" to Clock.now(), "kind" to "laps", "track" to "Broadford", "laps" to 6))
            SocialApi.token = null
        }
        rule.tap("Social"); rule.tap("Make your rider profile")
        // "!" is outside the allowed handle characters, so the form must reject this name and keep
        // the button disabled.
        type(0, "a!c")
        rule.waitFor("That username can't be used.")
        rule.onNodeWithText("Make my profile").assertIsNotEnabled()
        type(0, me)
        type(1, "Cal Rider")
        // The button only becomes enabled once the new handle and name are accepted, so the test
        // waits for it.
        rule.until { rule.onAllNodes(hasText("Make my profile") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.pressRow("Make my profile")
        rule.until { ProfileStore.me != null }
        rule.waitFor("@$me")
        rule.tap("Find riders")
        type(0, tag)
        rule.waitFor("Ann Lee")
        rule.tap("Ann Lee")
        rule.waitFor("Follow"); rule.tap("Follow")
        rule.waitFor("Following")
        rule.back(); rule.back()
        // After the follow, the feed includes Ann's rides, so her Broadford ride shows up.
        rule.waitFor("Broadford")
        rule.tap("Your profile")
        rule.onNodeWithText("Cal Rider").assertExists()
        rule.pressRow("Delete my profile")
        rule.tap("Delete")
        rule.until { !ProfileStore.hasProfile }
    }

    @Test
    fun reportedMessageReachesTheDeveloperAndItsSenderIsBlocked() {
        val rex = rexOnline()
        befriend(rex)
        rex { rex.sendChat(rex.friends.friends.single().id, "Cheap parts, DM me") }
        rule.until { AppCore.chats.unreadTotal == 1 }
        rule.tap("Social"); rule.tap("Cheap parts, DM me")
        // Only the node that has both the text and a long-click action opens the message menu; the
        // test long-presses it.
        rule.onNode(hasText("Cheap parts, DM me") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).performTouchInput { longClick() }; rule.settle()
        rule.tap("Report")
        rule.tap("Rude or abusive")
        rule.tap("Send report")
        rule.waitFor("Thanks. The report is on its way to the developer.")
        val sent = http("GET", "/api/report")
        // The report body must carry the sender's name, the chosen reason and the message, each as
        // its own labelled part.
        assertTrue(sent.contains("Who: Rex") && sent.contains("Reason: Rude or abusive") && sent.contains("Message: Cheap parts, DM me"))
        rule.tap("Done")
        // Sending the report also drops Rex as a friend and blocks his code.
        assertTrue(AppCore.friends.friends.isEmpty() && AppCore.friends.isBlocked(rex.identity.code))
        rule.open(Dest.Friends)
        rule.pressRow("Blocked riders")
        rule.onNodeWithText("Rex").assertExists()
        rule.pressRow("Unblock"); rule.settle(1500)
        rule.onNodeWithText("Nobody is blocked.").assertExists()
    }

    @Test
    fun serverBanTurnsFriendsAndChatOff() {
        // PUT replaces the server's whole ban document with one entry that lists the app's own
        // code.
        http("PUT", "/api/bans", """{"bans":[{"c":["${AppCore.identity.code}"],"reason":"Spam"}]}""")
        // The ban is not seen straight away; the flag only flips after the clock jump below.
        assertFalse(Moderation.friendsOff)
        // With the clock 111 s ahead, the app's next ban check picks the entry up, and the wait
        // polls until it does.
        Clock.source = { System.currentTimeMillis() + 111_000 }
        rule.until { Moderation.friendsOff }
        rule.tap("Social")
        rule.onNodeWithText("Friends and chat are off").assertExists()
        rule.open(Dest.Friends)
        rule.onNodeWithText("Access removed. Reason: Spam This ban has no end date.").assertExists()
        // Once friends are off, sendRequest returns this message instead of sending anything.
        assertEquals("Your access to Friends and chat has been removed.", AppCore.net.sendRequest("abcdefghjk"))
        assertEquals("Off", AppCore.net.status)
        // The same entry with "full": true is pushed, and a larger jump of 222 s is needed for a
        // further check to see it.
        http("PUT", "/api/bans", """{"bans":[{"c":["${AppCore.identity.code}"],"reason":"Spam","full":true}]}""")
        Clock.source = { System.currentTimeMillis() + 222_000 }
        rule.until { rule.onAllNodesWithText("Access removed").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(Moderation.fullBanned)
    }
}
