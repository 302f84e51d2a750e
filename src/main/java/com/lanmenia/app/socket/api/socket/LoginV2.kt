package com.lanmenia.app.socket.api.socket

import com.lanmenia.app.socket.api.socket.struct.LoginDataV2
import com.lanmenia.app.socket.api.socket.struct.LoginReV2
import com.lanmenia.app.socket.request.base.SocketRequest
import org.json.JSONObject

/** Logs the open socket in with the login data that GetLoginDataV2 fetched. */
class LoginV2(private val loginData: LoginDataV2) : SocketRequest<LoginReV2>("socket.login") {

    override fun params(): JSONObject =
        JSONObject().put("uid", loginData.uid).put("ts", loginData.ts).put("hash", loginData.hash)

    override fun parse(payload: JSONObject) = LoginReV2(payload)
}
