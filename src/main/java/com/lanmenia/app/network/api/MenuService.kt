/*
 * One call for the menu's badges, decoded straight into the view model's nested MenuBadgeModel.
 */
package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu.MenuFragmentActivityViewModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface MenuService {

    /**
     * Key only.
     */
    @GET("menu/badges")
    fun getMenuBadges(@Query("key") key: String?): Call<ApiResponse<MenuFragmentActivityViewModel.MenuBadgeModel>>
}
