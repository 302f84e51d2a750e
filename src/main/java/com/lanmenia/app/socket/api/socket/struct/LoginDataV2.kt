package com.lanmenia.app.socket.api.socket.struct

import com.lanmenia.app.sdk.socket.struct.LoginData

/** The socket login data (user id, time and hash): the sdk's LoginData. */
typealias LoginDataV2 = LoginData
