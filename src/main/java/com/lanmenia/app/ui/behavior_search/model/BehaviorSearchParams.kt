package com.lanmenia.app.ui.behavior_search.model

import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse

/** What the search opens with: the ranking, the phrase, and the grades shown (all when empty). */
class BehaviorSearchParams(val response: BehaviourResponse?, val searchText: String, val filters: ArrayList<String>)
