/*
 * Send's reply; message is null when the payload lacks it.
 */
package com.lanmenia.app.socket.api.messaging.messages.struct

class SendRe(val message: MessagesItem?)
