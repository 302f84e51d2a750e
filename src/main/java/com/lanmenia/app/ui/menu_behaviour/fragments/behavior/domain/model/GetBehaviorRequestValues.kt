/*
 * Inputs of both behaviour ranking calls: token, period text, language.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model

class GetBehaviorRequestValues(val sessionToken: String?, val start: String, val end: String, val language: String)
