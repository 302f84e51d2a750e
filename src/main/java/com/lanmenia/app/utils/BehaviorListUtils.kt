package com.lanmenia.app.utils

import android.app.Application
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviorEntity
import draugiemgroup.mapon.R

/** The texts of the behaviour ranking's rows. */
object BehaviorListUtils {

    /** A driver's name, a vehicle's "number (label)". */
    fun mapTitles(list: List<BehaviorEntity>, isDriver: Boolean, app: Application): List<String> = list.map { it.name }

    /** The place, grade, score and distance. */
    fun mapSubtitles(list: List<BehaviorEntity>, app: Application): List<String> =
        list.map { app.getString(R.string.behavior_row_subtitle, it.place, it.grade ?: "-", it.value ?: 0.0, it.distance) }

    /** Each row's event count per metric, keyed by the metric's id. */
    fun mapValues(list: List<BehaviorEntity>, userId: Int, companyId: Int, app: Application): List<List<Pair<String, String>>> =
        list.map { row -> row.metrics.orEmpty().map { it.id to app.getString(R.string.behavior_row_metric, it.title, it.value) } }
}
