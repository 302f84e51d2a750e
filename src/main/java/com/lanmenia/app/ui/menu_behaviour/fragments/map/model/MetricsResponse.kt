package com.lanmenia.app.ui.menu_behaviour.fragments.map.model

import com.lanmenia.app.ui.behavior_detail.domain.model.Metric

/** The metrics that the behaviour score counts. */
class MetricsResponse(val metrics: List<Metric>)
