package transition

import android.content.Intent

/** The extras by which a dialog opened from a floating button grows out of it: its colour and icon. */
object DialogTransition {
    fun addExtras(intent: Intent, color: Int, iconRes: Int) {
        intent.putExtra("EXTRA_FAB_COLOR", color).putExtra("EXTRA_FAB_ICON_RES_ID", iconRes)
    }
}
