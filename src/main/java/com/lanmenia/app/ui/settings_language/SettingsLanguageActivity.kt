/*
 * Lists the app's languages with the current one marked, reusing the notification settings layout
 * and its AlertsItem rows. Tapping the current language just closes the screen. Tapping another
 * one calls setLanguage on the server, and only on success stores and applies it locally and
 * restarts the menu in a fresh task.
 */
package com.lanmenia.app.ui.settings_language

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.usecase.CallUseCase
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.language.LanguageHelper
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.settings_notification.items.AlertsItem
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_settings_notification.*

/**
 * The languages the app knows. Choosing another one saves it on the server and on the device, and
 * reopens the menu on the settings, which then updates the stored data ("updateDb").
 */
class SettingsLanguageActivity : BaseActivity(), BaseApiViewInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimaryDark)
        // The notification settings layout supplies the toolbar, the title and the recycler used
        // below.
        setContentView(R.layout.activity_settings_notification)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
        tvSettingsTitle.setText(R.string.settings_language)

        // The language is read once, so both the marking and the tap check use the language in
        // effect when the screen opened.
        val current = prefs().getLanguage()
        val adapter = BaseItemAdapter(this, object : BaseItemClickListener {
            // The tapped id is the language code that each AlertsItem was built with, and it is
            // compared against current.
            override fun onItemClick(id: String) = if (id == current) finish() else choose(id)
        })
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        adapter.setItems(LanguageHelper.languages.map {
            // Only the current language gets the "current" caption, and the others get an empty
            // one.
            AlertsItem(it, getString(LanguageHelper.getTitleRes(it)), if (it == current) getString(R.string.language_current) else "")
        })
    }

    private fun choose(language: String) {
        // Failures of this call are handled by an ApiErrorHandler built on this activity.
        val errors = ApiErrorHandler(this, this, this)
        val call = retrofit.create(UserService::class.java).setLanguage(prefs().getToken(), language)
        UseCaseHandler.getInstance().execute(CallUseCase(), call, object : UseCase.UseCaseCallback<ApiResponse<Any>> {
            override fun onSuccess(response: ApiResponse<Any>) {
                // The preference is written only after the server accepts the change, so a failed
                // call leaves both the server and the device unchanged.
                prefs().setLanguage(language)
                LanguageHelper.apply(this@SettingsLanguageActivity, language)
                // CLEAR_TASK together with NEW_TASK drops every open screen, so the whole menu is
                // rebuilt in the new language.
                startActivity(Intent(this@SettingsLanguageActivity, MenuFragmentActivity::class.java)
                    .putExtra(MenuFragmentActivity.extraKey, 5)
                    .putExtra("initialSection", "settings")
                    .putExtra("updateDb", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            }

            override fun onError(t: Throwable) = errors.handleException(t)
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up only finishes the screen, and the event still goes on to the superclass.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun closeActivity() = finish()

    override fun doLogout() = logout()

    companion object {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, SettingsLanguageActivity::class.java))
        }
    }
}
