/*
 * Holds the row_field layout's hint, value and placeholder texts, found by id once when the
 * binding is created.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.ui.R

/** The views of layout row_field. */
class RowFieldBinding(val root: View) {
    val tvHint: TextView = root.findViewById(R.id.tvHint)
    val tvValue: TextView = root.findViewById(R.id.tvValue)
    val tvPlaceholder: TextView = root.findViewById(R.id.tvPlaceholder)

    companion object {
        // With a null parent, the row is inflated without layout params and never attached.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            RowFieldBinding(Bindings.inflate(inflater, R.layout.row_field, parent, attachToParent))
    }
}
