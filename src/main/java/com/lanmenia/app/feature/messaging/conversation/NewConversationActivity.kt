/*
 * onCreate loads the contacts into a multiple-choice list whose rows share positions with
 * `contacts`, which create relies on to map checked rows back to contacts. create validates the
 * first message, builds the members from the checked rows and takes the workspace id from the
 * intent, or null. If the server returns a conversation, the first one opens and this screen
 * finishes.
 */
package com.lanmenia.app.feature.messaging.conversation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.database.messaging.entity.Message
import com.lanmenia.app.feature.messaging.contacts.model.ContactResp
import com.lanmenia.app.feature.messaging.contacts.repository.ContactsRepo
import com.lanmenia.app.feature.messaging.conversation.api.model.ConversationRespMember
import com.lanmenia.app.feature.messaging.conversation.repository.ConversationRepo
import com.lanmenia.app.feature.messaging.show
import com.lanmenia.app.helpers.coroutines.lifecycleScope
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_new_conversation.*
import kotlinx.coroutines.launch
import javax.inject.Inject

/** A new conversation in a workspace: the chosen contacts and a first message; then the conversation opens. */
class NewConversationActivity : BaseActivity() {

    /**
     * Filled by the inject call in onCreate, before either coroutine uses it.
     */
    @Inject
    lateinit var contactsRepo: ContactsRepo

    @Inject
    lateinit var conversationRepo: ConversationRepo

    /**
     * Row i of lvContacts shows contacts[i]; empty until the load finishes.
     */
    private var contacts = emptyList<ContactResp>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_conversation)
        App.getInstance().getAppComponent().inject(this)
        btnCreate.setOnClickListener { create() }
        lifecycle.lifecycleScope.launch {
            val result = contactsRepo.getContacts(prefs().token)
            result.error?.show(this@NewConversationActivity)
            // On an error, data is null, so the list stays empty and no members can be picked.
            contacts = result.data.orEmpty()
            // Only names are shown; ids are looked up through `contacts` by position.
            lvContacts.adapter = ArrayAdapter(this@NewConversationActivity, android.R.layout.simple_list_item_multiple_choice, contacts.map { it.name })
        }
    }

    private fun create() {
        val text = etMessage.text.toString()
        when (Message.validate(text, 0)) {
            Message.ValidationResult.ERROR_EMPTY -> etMessage.error = getString(R.string.error_message_empty)
            Message.ValidationResult.ERROR_MAX_LENGTH -> etMessage.error = getString(R.string.error_message_too_long)
            else -> lifecycle.lifecycleScope.launch {
                // Positions never checked read as false.
                val checked = lvContacts.checkedItemPositions
                // With rows 0 and 2 of three checked, the members are contacts 0 and 2 in list
                // order; with none checked, an empty member list is still sent.
                val members = contacts.filterIndexed { i, _ -> checked[i] }.map { ConversationRespMember(it.id, it.name) }
                // The default 0 becomes null when the extra is absent, so a real workspace id 0
                // still passes through.
                val workspaceId = intent.getIntExtra(EXTRA_WORKSPACE_ID, 0).takeIf { intent.hasExtra(EXTRA_WORKSPACE_ID) }
                val result = conversationRepo.createConversation(prefs().token, workspaceId, members, text)
                result.error?.show(this@NewConversationActivity)
                // Only the first returned conversation opens; with no data or an empty list this
                // screen stays open.
                result.data?.firstOrNull()?.let {
                    ConversationActivity.start(this@NewConversationActivity, it.id)
                    // Finishing means back from the conversation skips this form.
                    finish()
                }
            }
        }
    }

    companion object {
        private const val EXTRA_WORKSPACE_ID = "workspace_id"

        /**
         * A null workspaceId leaves the extra out, which create reads back as null.
         */
        fun start(context: Context, workspaceId: Int?) = context.startActivity(
            Intent(context, NewConversationActivity::class.java).apply { workspaceId?.let { putExtra(EXTRA_WORKSPACE_ID, it) } })
    }
}
