package com.lanmenia.app.ui.car_group_dialog

import com.lanmenia.app.database.model.CarGroup
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.ui.car_group_dialog.domain.model.CarGroupParent
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.utils.CarDataListBuilder
import java.util.HashMap

/**
 * The car group dialog's presenter, made by the dialog: it binds the car data to the dialog's list,
 * the user's active groups that hold vehicles, each checked while the map shows it, and a failed
 * car data to the API error handler, closing the dialog.
 */
class CarGroupDialogPresenter(private val view: CarGroupDialogContractView, private val apiErrorHandler: ApiErrorHandler) :
    CarGroupDialogContractPresenter {

    init {
        view.setPresenter(this)
    }

    override fun onCarDataUpdated(data: CarDataWrapper?) {
        if (data == null) return
        data.throwable?.let {
            apiErrorHandler.handleException(it)
            view.closeDialog()
            return
        }
        val groups = CarDataListBuilder.build(data.dataList, view.context(), false).filter { it.active }
        val parents = groups.map { group -> CarGroupParent(group.id, group.name, data.dataList.filter { it.groupIds.ifEmpty { listOf(CarGroup.UNGROUPED_ID) }.contains(group.id) }) }
        view.setAdapterData(parents, HashMap(groups.associate { it.id to it.enabled }))
    }
}
