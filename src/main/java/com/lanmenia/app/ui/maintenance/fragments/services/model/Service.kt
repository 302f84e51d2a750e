package com.lanmenia.app.ui.maintenance.fragments.services.model

/**
 * A service reminder. Status: 0 planned, 1 due soon, 2 overdue, 3 finished; isDone is 1 once the
 * service was marked done.
 */
class Service(
    val id: Int?,
    val carNumber: String?,
    val title: String?,
    val dueDate: String?,
    val status: Int?,
    val isDone: Int?
) {
    /** What a search phrase is looked for in: the title and the car's number. */
    val searchStrings: String get() = listOfNotNull(title, carNumber).joinToString(" ")
}
