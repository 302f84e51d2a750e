package com.lanmenia.app.ui.login.domain.model

class User(
    val id: Int,
    val name: String?,
    val email: String?,
    val language: String?,
    val timezone: String?
)
