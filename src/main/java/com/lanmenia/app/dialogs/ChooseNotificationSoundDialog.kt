/*
 * A dialog that lists the device's notification sounds in a RecyclerView, with the given URI
 * handed to the adapter as the starting selection. onCreate sets the layout, wires the list and
 * buttons, then fills the adapter from a RingtoneManager cursor. Save reports whichever URI the
 * adapter holds at that moment, while cancel reports no URI, and both dismiss the dialog. The
 * adapter is released whenever the dialog stops.
 */
package com.lanmenia.app.dialogs

import android.app.Dialog
import android.content.Context
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.support.v7.widget.LinearLayoutManager
import com.lanmenia.app.adapter.SoundAdapter
import com.lanmenia.app.localisation.localize
import com.lanmenia.app.localisation.getLocalizedString
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.dialog_choose_vibration.*
import com.lanmenia.app.interfaces.SoundResultListener

class ChooseNotificationSoundDialog(ctx: Context, val selectedUri: Uri, private val result: SoundResultListener) : Dialog(ctx) {
    val dialogContext: Context = ctx
    /**
     * Created on first use, which is setupRecyclerView during onCreate, so the context and
     * selectedUri are already set.
     */
    val adapter: SoundAdapter by lazy { SoundAdapter(dialogContext, selectedUri) }

    private fun setupRecyclerView() {
        rvSounds.setHasFixedSize(true)
        rvSounds.layoutManager = LinearLayoutManager(dialogContext)
        rvSounds.adapter = adapter
    }

    private fun setupViews() {
        tvVibrateSave.localize()
        tvVibrateSave.setOnClickListener { onSaveClick(it) }
        tvVibrateCancel.setOnClickListener { onCancelClick(it) }
        tvTitle.text = getLocalizedString(R.string.choose_notification_sound)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSaveClick(view: View) {
        // Reports the adapter's current choice, which may differ from the selectedUri passed in.
        result.onResult(adapter.selectedUri)
        dismiss()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCancelClick(view: View) {
        result.onCancel()
        dismiss()
    }

    private fun loadRingtones() {
        val manager = RingtoneManager(dialogContext)
        manager.setType(RingtoneManager.TYPE_NOTIFICATION)
        val cursor = manager.cursor
        val ringtones = mutableListOf<RingtoneItem>()
        // Pairs the cursor row's column 1 string with the manager's URI for the same row position.
        fun Cursor.getRingtoneItem(positionIn: Int) = RingtoneItem(getString(1), manager.getRingtoneUri(positionIn))
        // The cursor starts before the first row, so moveToNext visits every ringtone
        while (cursor.moveToNext()) ringtones.add(cursor.getRingtoneItem(cursor.position))
        // The list is handed over only after the whole cursor has been read.
        adapter.setItems(ringtones)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The layout must be set before the setup calls, because the synthetic view references
        // resolve against this content view.
        setContentView(R.layout.dialog_choose_vibration)
        setupRecyclerView()
        setupViews()
        loadRingtones()
    }

    override fun onStop() {
        super.onStop()
        // Runs each time the dialog stops, including after save or cancel dismiss it.
        adapter.release()
    }
}
