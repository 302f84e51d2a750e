/*
 * onCreate reads the conversation id from the intent, fetches the conversation for the title,
 * marks it read afterwards, and starts the first message load alongside. loadMessages asks the
 * repository for a page and observes the LiveData it returns. It drops the previous query's
 * observers, so only the latest query drives the list. show renders each emission and keeps it in
 * `shown`, which the earlier button and onResume read to find message ids and change times.
 * Repository calls go through io onto the IO dispatcher, and any ApiError is shown as a toast.
 */
package com.lanmenia.app.feature.messaging.conversation

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.database.messaging.entity.Message
import com.lanmenia.app.feature.messaging.conversation.repository.ConversationRepo
import com.lanmenia.app.feature.messaging.show
import com.lanmenia.app.helpers.coroutines.lifecycleScope
import com.lanmenia.app.utils.DateUtil
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_conversation.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import javax.inject.Inject

/**
 * A conversation: read on opening, its messages from the local store (the socket adds each page and
 * what changed), older pages on request, and sending. A message that failed to send stays, marked.
 */
class ConversationActivity : BaseActivity() {

    /**
     * Filled by the inject call in onCreate, so it can be used only after that call.
     */
    @Inject
    lateinit var conversationRepo: ConversationRepo

    /**
     * Stays 0 when the intent carries no conversation id.
     */
    private var conversationId = 0
    /**
     * Grows by PAGE_SIZE on each earlier tap (20, 40, 60), so each new query covers what is shown
     * plus one more page.
     */
    private var pageSize = PAGE_SIZE
    /**
     * The query currently observed, kept so its observers can be removed before a new query
     * replaces it.
     */
    private var messages: LiveData<List<Message>>? = null
    /**
     * The last list the store emitted; entries with a non-null state are left out wherever a
     * server id is needed.
     */
    private var shown = emptyList<Message>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        // Injection happens before any listener or coroutine below can touch conversationRepo.
        App.getInstance().getAppComponent().inject(this)
        conversationId = intent.getIntExtra(EXTRA_CONVERSATION_ID, 0)
        btnEarlier.setOnClickListener {
            pageSize += PAGE_SIZE
            // Passes the oldest stored id shown; if none is stored, minOfOrNull gives null and the
            // newest page loads as on opening.
            loadMessages(shown.filter { it.state == null }.minOfOrNull { it.id })
        }
        btnSend.setOnClickListener { send() }
        lifecycle.lifecycleScope.launch {
            val result = io { conversationRepo.getConversation(prefs().token, conversationId) }
            result.error?.show(this@ConversationActivity)
            // Without a title the members' names are joined with ", "; if the request fails, data
            // is null and the title is cleared.
            tvTitle.text = result.data?.let { it.title ?: it.members.joinToString { member -> member.name.orEmpty() } }
            // Runs only after getConversation has returned, whatever its result.
            io { conversationRepo.readConversation(prefs().token, conversationId) }
        }
        // Starts at once, in parallel with the coroutine above, asking for the newest page.
        loadMessages(null)
    }

    /** Back on screen: the shown messages that changed meanwhile (read by the others, say) are fetched. */
    override fun onResume() {
        super.onResume()
        val stored = shown.filter { it.state == null }
        if (stored.isEmpty()) return
        lifecycle.lifecycleScope.launch {
            io {
                conversationRepo.getMessagesUpdate(
                    conversationId, stored.maxOf { it.changed ?: it.timestamp }, stored.minOf { it.id }, stored.maxOf { it.id })
            }
        }
    }

    /** The newest pageSize messages; lastMessageId: the oldest one shown, before which the socket fetches a page. */
    private fun loadMessages(lastMessageId: Int?) = lifecycle.lifecycleScope.launch {
        // pageSize is passed as the expected list size, so a larger pageSize widens the query
        // rather than paging it.
        val result = io { conversationRepo.getMessages(prefs().token, conversationId, pageSize, lastMessageId) }
        result.error?.show(this@ConversationActivity)
        result.data?.let { page ->
            btnEarlier.visibility = if (page.hasMore) View.VISIBLE else View.GONE
            // Without this, the old and new queries would both call show and overwrite each
            // other's lists.
            messages?.removeObservers(this@ConversationActivity)
            // A null emission shows as an empty list.
            messages = page.data.also { it.observe(this@ConversationActivity, Observer { list -> show(list.orEmpty()) }) }
        }
    }

    private fun show(list: List<Message>) {
        shown = list
        val userId = prefs().userId
        // The store gives newest first; reversing puts the oldest on top and the newest at the
        // bottom, and the adapter is rebuilt on every emission.
        lvMessages.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, list.reversed().map {
            val sender = if (it.sender?.id == userId) getString(R.string.message_sender_you) else it.sender?.name.orEmpty()
            // A failed send's mark takes precedence over the server status, which shows as its
            // lowercased name.
            val mark = if (it.state == Message.State.FAILED) getString(R.string.message_failed) else it.status?.name?.lowercase().orEmpty()
            // Date(long) reads the timestamp as milliseconds.
            getString(R.string.message_row, sender, it.text.orEmpty(), DateUtil.format(Date(it.timestamp), "dd.MM HH:mm"), mark)
        })
        // Scrolls to the last row, which is the newest message.
        lvMessages.setSelection(list.size - 1)
    }

    private fun send() {
        val text = etMessage.text.toString()
        // Only the empty and too-long results block sending; any other result sends.
        when (Message.validate(text, 0)) {
            Message.ValidationResult.ERROR_EMPTY -> etMessage.error = getString(R.string.error_message_empty)
            Message.ValidationResult.ERROR_MAX_LENGTH -> etMessage.error = getString(R.string.error_message_too_long)
            else -> {
                // The field is cleared before the request returns; text was already captured, so
                // the send uses it.
                etMessage.setText("")
                lifecycle.lifecycleScope.launch {
                    // Only an error is shown; the returned data is not used, so the list changes
                    // only through the observed store.
                    io { conversationRepo.sendMessage(prefs().token, conversationId, prefs().userId, text) }.error?.show(this@ConversationActivity)
                }
            }
        }
    }

    /** The store's queries must not run on the main thread. */
    private suspend fun <T> io(block: suspend () -> T) = withContext(Dispatchers.IO) { block() }

    companion object {
        /**
         * Both the first page size and the step added per earlier tap.
         */
        const val PAGE_SIZE = 20
        /**
         * The extra key that start writes and onCreate reads.
         */
        private const val EXTRA_CONVERSATION_ID = "conversation_id"

        fun start(context: Context, conversationId: Int) =
            context.startActivity(Intent(context, ConversationActivity::class.java).putExtra(EXTRA_CONVERSATION_ID, conversationId))
    }
}
