package com.lanmenia.app.utils

import draugiemgroup.mapon.R

/** The colour of a behaviour grade, A (best) to E; null for any other grade. */
object GradeColors {
    fun getGradeColorRes(grade: String?): Int? = when (grade) {
        "A" -> R.color.behavior_A
        "B" -> R.color.behavior_B
        "C" -> R.color.behavior_C
        "D" -> R.color.behavior_D
        "E" -> R.color.behavior_E
        else -> null
    }
}
