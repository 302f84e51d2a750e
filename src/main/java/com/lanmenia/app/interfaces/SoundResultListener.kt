package com.lanmenia.app.interfaces

import android.net.Uri

/** The answer of the notification tone dialog. */
interface SoundResultListener {
    fun onCancel()

    fun onResult(uri: Uri)
}
