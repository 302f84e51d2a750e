/*
 * Drives the messaging screens in Robolectric against the server that the TestServer rule starts
 * for each test. Most tests sign in through openMessagesTab, which selects the tab tagged 3 and
 * waits until the socket has logged in and conversations are listed. Screens that a tap starts are
 * rebuilt from the recorded intent by started. A conversation can also be opened directly by its
 * id. Loading is asynchronous, so checks poll TestServer.waitUntil, which idles the main looper,
 * and lists are compared by each adapter item's toString.
 */
package com.lanmenia.app.feature.messaging

import android.app.Activity
import android.content.Intent
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.database.messaging.entity.Message
import com.lanmenia.app.feature.messaging.conversation.ConversationActivity
import com.lanmenia.app.feature.messaging.conversation.NewConversationActivity
import com.lanmenia.app.feature.messaging.conversation.api.ConversationService
import com.lanmenia.app.feature.messaging.conversation.api.model.request.ConversationsReadPayload
import com.lanmenia.app.feature.messaging.di.MessagingModule
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import draugiemgroup.mapon.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MessagingTest {

    /**
     * Each test gets a newly started server, and the rule clears the base-URL properties
     * afterwards.
     */
    @get:Rule
    val testServer = TestServer()

    /**
     * A getter, so every access returns the application Robolectric built for the current test.
     */
    private val app: App get() = ApplicationProvider.getApplicationContext()

    /** Anna's menu on the messages tab, once her socket is logged in. */
    private fun openMessagesTab(): ActivityController<MenuFragmentActivity> {
        TestServer.signIn("anna@example.com", "demo123")
        val menu = Robolectric.buildActivity(MenuFragmentActivity::class.java).setup()
        // The tab is found by its tag rather than its position, and the !! assumes each index
        // below tabCount has a tab.
        val tabs = menu.get().findViewById<TabLayout>(ViewIds.menuTabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == 3 }.select()
        // Both conditions are needed because the socket login and the conversation rows arrive
        // separately, and callers read the list as soon as this returns.
        TestServer.waitUntil { testServer.server.socketUsers() == listOf("anna@example.com") && rows(menu.get(), R.id.lvConversations).isNotEmpty() }
        return menu
    }

    /**
     * Returns an empty list when the screen has no such list or no adapter yet, so it can be
     * polled before loading instead of throwing.
     */
    private fun rows(activity: Activity, listId: Int): List<String> =
        activity.findViewById<ListView>(listId)?.adapter?.let { adapter -> (0 until adapter.count).map { adapter.getItem(it).toString() } }.orEmpty()

    /** The screen that the last tap started, running. */
    private inline fun <reified T : Activity> started(): ActivityController<T> {
        // The assert fails clearly if the tap started some other screen, and the !! fails if the
        // intent names no component.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        // Robolectric only records the start, so the activity is built here from that same intent,
        // which keeps its extras.
        return Robolectric.buildActivity(T::class.java, intent).setup()
    }

    /**
     * Opens a conversation by id through the conversation_id extra, without going through the
     * list.
     */
    private fun conversation(id: Int) = Robolectric.buildActivity(
        ConversationActivity::class.java, Intent(app, ConversationActivity::class.java).putExtra("conversation_id", id)).setup()

    private fun send(activity: Activity, text: String) {
        activity.findViewById<EditText>(R.id.etMessage).setText(text)
        activity.findViewById<View>(R.id.btnSend).performClick()
    }

    @Test
    fun tabShowsTheWorkspacesAndTheConversationsOfTheChosenOne() {
        val menu = openMessagesTab().get()
        val workspaces = menu.findViewById<Spinner>(R.id.spWorkspaces)

        // The first workspace is chosen by default, and its single row carries its unread count in
        // the text.
        assertEquals(listOf("Riga depot", "Workshop"), (0 until workspaces.count).map { workspaces.getItemAtPosition(it) })
        assertEquals(listOf("Deliveries (2 unread)"), rows(menu, R.id.lvConversations))
        workspaces.setSelection(1)
        // The second workspace's conversations load asynchronously, so the list is polled until it
        // shows only that row.
        TestServer.waitUntil { rows(menu, R.id.lvConversations) == listOf("Tyres") }
    }

    @Test
    fun newConversationWithAChosenContactOpensWithItsFirstMessage() {
        val menu = openMessagesTab().get()
        menu.findViewById<View>(R.id.btnNewConversation).performClick()
        val create = started<NewConversationActivity>().get()
        // Contacts load from the server, so the list is polled for the expected contact before
        // that contact is checked.
        TestServer.waitUntil { rows(create, R.id.lvContacts) == listOf("Dan Driver") }

        create.findViewById<ListView>(R.id.lvContacts).setItemChecked(0, true)
        create.findViewById<EditText>(R.id.etMessage).setText("Meeting at the depot")
        create.findViewById<View>(R.id.btnCreate).performClick()
        // Finishing the creation screen shows that the create went through, and only then is the
        // conversation screen started.
        TestServer.waitUntil { create.isFinishing }

        val conversation = started<ConversationActivity>().get()
        TestServer.waitUntil { rows(conversation, R.id.lvMessages).singleOrNull()?.startsWith("You: Meeting at the depot") == true }
        assertEquals("Anna Demo, Dan Driver", conversation.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun conversationPagesItsMessagesAndHidesEarlierAtTheFirst() {
        openMessagesTab()
        val conversation = conversation(11).get()
        val earlier = conversation.findViewById<View>(R.id.btnEarlier)

        // The first page holds 20 messages, and the earlier button is shown because older ones
        // exist.
        TestServer.waitUntil { rows(conversation, R.id.lvMessages).size == 20 && earlier.visibility == View.VISIBLE }
        assertEquals("Deliveries", conversation.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The newest message is last, so rows run from oldest to newest.
        assertTrue(rows(conversation, R.id.lvMessages).last().startsWith("Dan Driver: The van needs a tyre check"))

        earlier.performClick()
        // Loading earlier adds the remaining 5 rows, for 25 in all, and hides the button because
        // nothing older is left.
        TestServer.waitUntil { rows(conversation, R.id.lvMessages).size == 25 && earlier.visibility == View.GONE }
        assertTrue(rows(conversation, R.id.lvMessages).first().startsWith("Dan Driver: Good morning"))
    }

    @Test
    fun sentMessageShowsAndTurnsReadWhenTheOtherReadsIt() {
        openMessagesTab()
        val controller = conversation(12)
        val conversation = controller.get()
        TestServer.waitUntil { rows(conversation, R.id.lvMessages).size == 1 }

        send(conversation, "Fitted on van 101")
        TestServer.waitUntil { rows(conversation, R.id.lvMessages).lastOrNull()?.let { it.startsWith("You: Fitted on van 101") && it.endsWith("sent") } == true }

        // Logs in as the other participant directly through the API to get that user's key,
        // leaving the app's stored session as it is.
        val danKey = UseCase.execute(TestServer.userService().login("dan@example.com", "drive456")).data.key
        val service = app.getAppComponent().getRetrofit().create(ConversationService::class.java)
        runBlocking { service.readConversation(danKey, ConversationsReadPayload("12")) }
        // Pausing and resuming the screen makes it reload, which is how the read state set on the
        // server reaches the last row.
        controller.pause().resume()
        TestServer.waitUntil { rows(conversation, R.id.lvMessages).last().endsWith("read") }
    }

    @Test
    fun refusedSendIsKeptAsFailed() {
        openMessagesTab()
        // The test expects the server to refuse sends to conversation 99, so the message stays
        // listed with the failed label.
        val conversation = conversation(99).get()

        send(conversation, "Anyone there?")
        TestServer.waitUntil { rows(conversation, R.id.lvMessages).singleOrNull()?.endsWith(app.getString(R.string.message_failed)) == true }
    }

    @Test
    fun emptyOrOverlongMessageIsRefusedBeforeSending() {
        openMessagesTab()
        val conversation = conversation(12).get()
        TestServer.waitUntil { rows(conversation, R.id.lvMessages).size == 1 }

        send(conversation, "")
        assertEquals(app.getString(R.string.error_message_empty), conversation.findViewById<EditText>(R.id.etMessage).error)
        // 4093 characters are refused, while the direct check below accepts 4092, so 4092 is the
        // largest length allowed.
        send(conversation, "x".repeat(4093))
        assertEquals(app.getString(R.string.error_message_too_long), conversation.findViewById<EditText>(R.id.etMessage).error)
        // The sleep gives any wrongly sent message time to show up before the list is checked to
        // still hold one row.
        Thread.sleep(300)
        TestServer.waitUntil { rows(conversation, R.id.lvMessages).size == 1 }

        assertEquals(Message.ValidationResult.VALID, Message.validate("x".repeat(4092), 0))
        // Empty text passes validation when the second argument is 1.
        assertEquals(Message.ValidationResult.VALID, Message.validate("", 1))
    }

    @Test
    fun unreadCountOnTheTabFallsAfterTheConversationIsRead() {
        val controller = openMessagesTab()
        val menu = controller.get()
        // The unread badge is in the custom view of the tab tagged 3.
        val count = menu.findViewById<TabLayout>(ViewIds.menuTabs).let { tabs ->
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == 3 }.customView!!.findViewById<TextView>(ViewIds.tvCount)
        }
        TestServer.waitUntil { count.visibility == View.VISIBLE && count.text == "2" }

        menu.findViewById<ListView>(R.id.lvConversations).let { it.performItemClick(it, 0, 0) }
        val conversation = started<ConversationActivity>().get()
        TestServer.waitUntil { rows(conversation, R.id.lvMessages).size == 20 }
        // Resuming the menu makes it reload, after which the badge hides and the row loses its
        // unread suffix.
        controller.pause().resume()

        TestServer.waitUntil { count.visibility == View.GONE && rows(menu, R.id.lvConversations) == listOf("Deliveries") }
    }

    @Test
    fun moreIsOfferedWhenTheServerHasMoreOrTheLocalPageIsFull() {
        openMessagesTab()
        val module = MessagingModule()
        // Builds the repository straight from the module, so paging is checked without the
        // screens.
        val repo = module.conversationRepo(app.getAppComponent().getRetrofit(), module.messageDao(app))
        val key = app.getPrefs().token

        runBlocking(Dispatchers.IO) {
            // Conversation 11 has 25 messages, so a page of 20 has more. Conversation 12 has one
            // message, so a page of 2 is not full and reports no more, while a page of 1 is full
            // and reports more.
            assertTrue(repo.getMessages(key, 11, 20, null).data!!.hasMore)
            assertFalse(repo.getMessages(key, 12, 2, null).data!!.hasMore)
            assertTrue(repo.getMessages(key, 12, 1, null).data!!.hasMore)
        }
    }
}
