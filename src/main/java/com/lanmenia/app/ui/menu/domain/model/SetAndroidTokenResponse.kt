/*
 * Whether the server saved the registered push token.
 */
package com.lanmenia.app.ui.menu.domain.model

class SetAndroidTokenResponse(val saved: Boolean)
