package com.lanmenia.app.ui.car_group_dialog

import android.content.Context
import com.lanmenia.app.ui.car_group_dialog.domain.model.CarGroupParent
import java.util.HashMap

interface CarGroupDialogContractView {
    fun setPresenter(presenter: CarGroupDialogContractPresenter)

    /** The groups to list, and whether each is shown on the map, by group id. */
    fun setAdapterData(parentList: List<CarGroupParent>, groups: HashMap<String, Boolean>)

    fun closeDialog()

    fun context(): Context
}
