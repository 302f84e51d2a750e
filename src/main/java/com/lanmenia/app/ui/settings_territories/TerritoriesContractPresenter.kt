package com.lanmenia.app.ui.settings_territories

import com.lanmenia.app.base.BaseItemClickListener

interface TerritoriesContractPresenter {
    fun start()

    fun getItemClickListener(): BaseItemClickListener

    /** The request code the add and edit screen is opened with. */
    fun getRequestCode(): Int

    fun onActivityResult(requestCode: Int, resultCode: Int)
}
