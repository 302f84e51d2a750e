/*
 * Workspaces load once into a spinner, and the spinner's selection decides which conversations
 * load. Both lists are kept by position, so a tapped row or the new-conversation button maps back
 * to its conversation or workspace. Every resume reloads the conversations, or the workspaces
 * while none are loaded, and asks the activity's view model to reload the menu badges.
 */
package com.lanmenia.app.feature.messaging.conversations

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.lanmenia.app.app.App
import com.lanmenia.app.feature.messaging.conversation.ConversationActivity
import com.lanmenia.app.feature.messaging.conversation.NewConversationActivity
import com.lanmenia.app.feature.messaging.conversation.api.model.ConversationResp
import com.lanmenia.app.feature.messaging.conversations.repository.ConversationsRepo
import com.lanmenia.app.feature.messaging.show
import com.lanmenia.app.feature.messaging.workspaces.model.WorkspaceResp
import com.lanmenia.app.feature.messaging.workspaces.repository.WorkspacesRepo
import com.lanmenia.app.helpers.coroutines.lifecycleScope
import com.lanmenia.app.ui.menu.MenuFragmentActivityViewModel
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.fragment_conversations.*
import kotlinx.coroutines.launch
import javax.inject.Inject

/** Tab 3: the user's workspaces, the conversations of the chosen one, and a new conversation in it. */
class ConversationsFragment : Fragment() {

    @Inject
    lateinit var workspacesRepo: WorkspacesRepo

    @Inject
    lateinit var conversationsRepo: ConversationsRepo

    /**
     * Index i matches spinner position i.
     */
    private var workspaces = emptyList<WorkspaceResp>()
    /**
     * Index i matches list row i.
     */
    private var conversations = emptyList<ConversationResp>()
    /**
     * A getter, so each request reads the token stored at that moment.
     */
    private val key get() = App.getInstance().getPrefs().token

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_conversations, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Injection comes before any listener or load can use the repositories.
        App.getInstance().getAppComponent().inject(this)
        spWorkspaces.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Each selection replaces the shown list rather than adding to it.
                loadConversations()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // The position indexes `conversations`, which the last load set together with the adapter.
        lvConversations.setOnItemClickListener { _, _, position, _ ->
            ConversationActivity.start(requireContext(), conversations[position].id)
        }
        // With no workspace selected the id is null, and the new conversation gets no workspace
        // extra.
        btnNewConversation.setOnClickListener { NewConversationActivity.start(requireContext(), selectedWorkspace()?.id) }
    }

    /** Also on the way back from a conversation, whose messages are read now: the list and the tab's count follow. */
    override fun onResume() {
        super.onResume()
        // The workspaces also stay empty after a failed load, so each resume tries again.
        if (workspaces.isEmpty()) loadWorkspaces() else loadConversations()
        // The view model is scoped to the activity, so the badges it reloads are the ones the
        // activity shows.
        ViewModelProviders.of(requireActivity()).get(MenuFragmentActivityViewModel::class.java).loadMenuBadges()
    }

    /**
     * Null when nothing is selected (position -1) or the list is empty.
     */
    private fun selectedWorkspace() = workspaces.getOrNull(spWorkspaces.selectedItemPosition)

    /** Choosing the first workspace then loads its conversations. */
    private fun loadWorkspaces() = lifecycle.lifecycleScope.launch {
        val result = workspacesRepo.getWorkspaces(key)
        result.error?.show(requireContext())
        // On an error the spinner gets an empty list, so no conversations load from a selection.
        workspaces = result.data.orEmpty()
        spWorkspaces.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, workspaces.map { it.name })
    }

    private fun loadConversations() = lifecycle.lifecycleScope.launch {
        // With no workspace selected, the id is null.
        val result = conversationsRepo.getConversations(key, selectedWorkspace()?.id)
        result.error?.show(requireContext())
        conversations = result.data.orEmpty()
        lvConversations.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, conversations.map {
            // Without a title, the members' names are joined with ", ".
            val title = it.title ?: it.members.joinToString { member -> member.name.orEmpty() }
            // A conversation with 3 unread messages gets the unread format with title and 3; with
            // 0 only the title shows.
            if (it.unread > 0) getString(R.string.conversation_unread, title, it.unread) else title
        })
    }
}
