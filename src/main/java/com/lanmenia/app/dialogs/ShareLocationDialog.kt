package com.lanmenia.app.dialogs

import android.content.Context
import android.content.Intent
import draugiemgroup.mapon.R

/** Offers the apps that can share a place: the label and a geo link to lat, lng. */
object ShareLocationDialog {

    fun share(context: Context, lat: String, lng: String, label: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, label)
            .putExtra(Intent.EXTRA_TEXT, "$label: geo:$lat,$lng?q=$lat,$lng")
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_location)))
    }
}
