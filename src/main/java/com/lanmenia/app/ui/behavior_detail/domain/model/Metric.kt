package com.lanmenia.app.ui.behavior_detail.domain.model

import java.io.Serializable

/** One behaviour metric (speeding, harsh braking...) and how many of its events the period holds. */
class Metric(val id: String, val title: String?, val value: Int) : Serializable
