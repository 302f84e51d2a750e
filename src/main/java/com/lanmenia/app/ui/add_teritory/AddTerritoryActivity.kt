/*
 * Fills the form from the "territory" extra when one is given and shows Delete only then;
 * otherwise the form starts empty. Save checks the four fields, then sends either an edit call
 * (with the territory's id) or an add call through UseCaseHandler with the stored token. It closes
 * with RESULT_OK once the server answers. Errors turn Save back on and go to ApiErrorHandler,
 * which may call closeActivity or doLogout.
 */
package com.lanmenia.app.ui.add_teritory

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.usecase.CallUseCase
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.TerritoryService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.Territory
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_add_territory.*

/**
 * Adds a territory, or edits the one passed under "territory": Save keeps it on the server and
 * closes with RESULT_OK; Delete (editing only) closes with RESULT_DELETE for the list to delete it.
 */
class AddTerritoryActivity : BaseActivity(), BaseApiViewInterface {

    // Null when the activity was started without the extra, and that null is what switches the
    // screen between adding and editing.
    private val territory by lazy { intent.getSerializableExtra("territory") as Territory? }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView(R.layout.activity_add_territory)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
        territory?.let {
            etName.setText(it.name)
            etLat.setText(it.lat.toString())
            etLng.setText(it.lng.toString())
            etRadius.setText(it.radius.toString())
            bDelete.visibility = View.VISIBLE
        }
        bSave.setOnClickListener { save() }
        bDelete.setOnClickListener {
            // No server call happens here; only the result code tells the caller.
            setResult(RESULT_DELETE)
            finish()
        }
    }

    private fun save() {
        val name = etName.text.toString().trim()
        val lat = etLat.text.toString().toDoubleOrNull()
        val lng = etLng.text.toString().toDoubleOrNull()
        val radius = etRadius.text.toString().toIntOrNull()
        // A blank name, an unparsable number, or a radius of zero or less stops the save with a
        // toast. For example, a radius of "0" or "12.5" fails, since toIntOrNull rejects decimals.
        if (name.isEmpty() || lat == null || lng == null || radius == null || radius <= 0) {
            Toast.makeText(this, R.string.territory_fill_fields, Toast.LENGTH_LONG).show()
            return
        }
        val service = retrofit.create(TerritoryService::class.java)
        val key = prefs().getToken()
        // An existing territory is edited by its id; without one, a new territory is added.
        val call = territory?.let { service.editTerritory(key, it.id, name, lat, lng, radius) }
            ?: service.addTerritory(key, name, lat, lng, radius)
        val errors = ApiErrorHandler(this, this, this)
        // Disabled while the call runs so a second tap can't send it twice. Only onError turns it
        // back on, since success finishes the activity.
        bSave.isEnabled = false
        UseCaseHandler.getInstance().execute(CallUseCase(), call, object : UseCase.UseCaseCallback<ApiResponse<Territory>> {
            override fun onSuccess(response: ApiResponse<Territory>) {
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onError(t: Throwable) {
                bSave.isEnabled = true
                errors.handleException(t)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home just closes the screen without setting a result, so the caller gets
        // RESULT_CANCELED.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun closeActivity() = finish()

    override fun doLogout() = logout()

    companion object {
        // RESULT_FIRST_USER, so it can't clash with RESULT_OK or RESULT_CANCELED.
        const val RESULT_DELETE = Activity.RESULT_FIRST_USER
    }
}
