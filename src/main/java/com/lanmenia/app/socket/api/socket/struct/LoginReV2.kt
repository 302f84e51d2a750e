package com.lanmenia.app.socket.api.socket.struct

import com.lanmenia.app.sdk.socket.struct.LoginRe
import org.json.JSONObject

/** LoginV2's reply, the sdk's LoginRe: whether the socket session is logged in. */
class LoginReV2(json: JSONObject) {
    val success: Boolean? = LoginRe(json).ok
}
