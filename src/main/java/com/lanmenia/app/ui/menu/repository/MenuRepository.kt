package com.lanmenia.app.ui.menu.repository

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.MenuService
import com.lanmenia.app.ui.menu.MenuFragmentActivityViewModel

class MenuRepository(private val menuService: MenuService) {

    /** The menu's badge counts from the server; blocks, so call it off the main thread. */
    fun getMenuBadges(token: String?): MenuFragmentActivityViewModel.MenuBadgeModel =
        UseCase.execute(menuService.getMenuBadges(token)).data
}
