package com.lanmenia.app.socket.api.socket

import com.lanmenia.app.socket.api.socket.struct.GetLoginDataReV2
import com.lanmenia.app.socket.request.base.SocketRequest
import org.json.JSONObject

/** Fetches the socket's address and login data over HTTP, before the socket opens. */
class GetLoginDataV2 : SocketRequest<GetLoginDataReV2>("socket.getLoginData") {

    override val path = "socket/get_login_data"

    override fun parse(payload: JSONObject) = GetLoginDataReV2(payload)
}
