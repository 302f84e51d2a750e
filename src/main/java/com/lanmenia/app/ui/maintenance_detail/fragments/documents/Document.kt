package com.lanmenia.app.ui.maintenance_detail.fragments.documents

/** A vehicle's document (insurance, registration...), valid till a date; expired once past it. */
class Document(val id: Int?, val title: String?, val validTill: String?, val expired: Boolean?)
