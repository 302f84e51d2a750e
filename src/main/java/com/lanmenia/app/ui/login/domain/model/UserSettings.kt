package com.lanmenia.app.ui.login.domain.model

/**
 * The signed-in user's settings as the screens read them: who the user is and what the user may open.
 */
class UserSettings(val general: General, val access: Access?) {

    class General(val id: String)
}
