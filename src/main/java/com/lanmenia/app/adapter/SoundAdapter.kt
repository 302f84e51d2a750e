/*
 * Lists ringtone items as radio buttons and checks the one whose uri equals selectedUri. A click
 * makes that item the selection, stops any tone already playing, plays the clicked one, and
 * redraws every row so that only it stays checked. The owner must call release() to stop the last
 * tone.
 */
package com.lanmenia.app.adapter

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import draugiemgroup.mapon.R
import com.lanmenia.app.dialogs.RingtoneItem

/** The device's notification tones, one of them chosen; choosing one plays it until release(). */
class SoundAdapter(private val context: Context, var selectedUri: Uri) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<RingtoneItem> = emptyList()
    private var playing: Ringtone? = null

    fun setItems(ringtones: List<RingtoneItem>) {
        items = ringtones
        notifyDataSetChanged()
    }

    fun release() {
        playing?.stop()
        playing = null
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sound, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The root view of item_sound must be a RadioButton, because the item view is cast to it.
        val button = holder.itemView as RadioButton
        button.text = item.title
        button.isChecked = item.uri == selectedUri
        button.setOnClickListener {
            selectedUri = item.uri
            release()
            // getRingtone may return null, and in that case nothing plays and playing stays null
            // until the next click.
            playing = RingtoneManager.getRingtone(context, item.uri)?.apply { play() }
            notifyDataSetChanged()
        }
    }
}
