package com.lanmenia.app.dialogs

import android.net.Uri

/** A notification tone the device has: its title and where it is. */
class RingtoneItem(val title: String, val uri: Uri)
