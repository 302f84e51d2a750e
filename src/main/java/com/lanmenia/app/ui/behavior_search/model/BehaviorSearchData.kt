package com.lanmenia.app.ui.behavior_search.model

import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse

/** The summary's last ranking (null until one has loaded) and its period. */
class BehaviorSearchData(val rawData: BehaviourResponse?, val start: Long, val end: Long)
