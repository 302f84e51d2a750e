package com.lanmenia.app.socket.api.socket.struct

import com.lanmenia.app.sdk.socket.struct.GetLoginDataRe
import org.json.JSONObject

/**
 * GetLoginDataV2's reply, the sdk's GetLoginDataRe: the socket's address with the login data
 * (socketData, null without an address), and the login data that LoginV2 sends.
 */
class GetLoginDataReV2(json: JSONObject) {
    val socketData: GetLoginDataRe? = GetLoginDataRe(json).takeIf { it.ws != null }
    val loginData: LoginDataV2? = socketData?.data
}
